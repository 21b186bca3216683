/*
 * Switches gaming-hall mode strings between a base mode and its PID variant, and turns denial
 * codes into Latvian messages. pidMode and parentMode undo each other for gaming_hall and
 * gaming_hall_pid, and leave every other mode as it is.
 */
package lv.taltavex.nfcprobe;

final class GamblingModes {
    private GamblingModes() {}

    static boolean requiresOnlineDecision(String mode) {
        return "gaming_hall".equals(mode) || "gaming_hall_pid".equals(mode)
                || "player_document".equals(mode);
    }

    static String pidMode(String mode) {
        return "gaming_hall".equals(mode) ? "gaming_hall_pid" : mode;
    }

    static boolean isPidMode(String mode) {
        return "gaming_hall_pid".equals(mode);
    }

    /**
     * Only a gaming_hall base mode changes. A player_document request keeps gaming_hall, and any
     * other request, null included, gives gaming_hall_pid.
     */
    static String configuredMode(String baseMode, String requestedDocument) {
        if (!"gaming_hall".equals(baseMode)) return baseMode;
        return "player_document".equals(requestedDocument) ? baseMode : pidMode(baseMode);
    }

    static String parentMode(String mode) { return "gaming_hall_pid".equals(mode) ? "gaming_hall" : mode; }

    /**
     * An unknown or null code gets the generic message, and two codes share the residence message.
     */
    static String denialReason(String code) {
        if ("SELF_EXCLUDED".equals(code)) return "Aktīva pašatteikšanās azartspēlēm";
        if ("RESIDENCE_NOT_LV".equals(code) || "COUNTRY_NOT_LV".equals(code)) return "Rezidences valsts nav Latvija (LV)";
        if ("UNDER_18".equals(code)) return "Nav apstiprināts 18+ vecums";
        if ("PLAYER_DOCUMENT_NOT_ACTIVE".equals(code)) return "Spēlētāja dokuments nav aktīvs vai nav atrasts reģistrā";
        if ("STATUS_UNAVAILABLE".equals(code)) return "Pašatteikšanās reģistra pārbaude nav pieejama";
        return "Ieejas nosacījumi nav izpildīti";
    }
}
