/*
 * Next screens resolveNextStep can choose; it never returns NONE.
 */
package unnamed;

public enum NavigationTarget {
    GO_FEMALE_MC,
    GO_MALE_MC,
    GO_VERIFY_EMAIL,
    GO_MESSAGE,
    NONE
}
