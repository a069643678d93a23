/* Stand-in for the C++ runtime (libc++_shared) that NativeBridge loads before the core: the core
 * stand-in is plain C, so this library is empty. */
