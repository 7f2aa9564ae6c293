/*
 * Four user kinds plus UNKNOWN, each paired with a text label that fromLabel maps back to the
 * constant.
 */
package unnamed;

public enum UserType {
    SG("SupportGirls"), RM("Richy"), MC("TravelClub"), PG("Clubber"), UNKNOWN("Unknown");

    private String label;
    UserType(String value) {
        this.label = value;
    }

    public static UserType fromLabel(String label) {
        // Exact, case-sensitive matching: any other label gives UNKNOWN, and a null label throws
        // NullPointerException.
        if (label.equals(SG.label)) return SG;
        if (label.equals(RM.label)) return RM;
        if (label.equals(MC.label)) return MC;
        if (label.equals(PG.label)) return PG;
        return UNKNOWN;
    }
}
