package org.zenmeno.download.os;

/**
 * The platforms the launcher tells apart; ANY is every system it has no runtime for.
 */
public enum OperatingSystem {
    WINDOWS_X64,
    WINDOWS_X86,
    MAC_ARM64,
    MAC_X64,
    LINUX,
    ANY
}
