package com.ibm.jsse2;

// debug output switched on by the javax.net.debug system property
final class Debug {

    private Debug() {
    }

    // a Debug when debugging is on for the option, else null
    static Debug getInstance(String option) {
        return isOn(option) ? new Debug() : null;
    }

    static boolean isOn(String option) {
        String setting = System.getProperty("javax.net.debug");
        return setting != null && (setting.contains("all") || setting.contains(option));
    }
}
