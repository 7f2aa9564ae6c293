/*
 * Decides, from flags on two ClubUser objects and the server clock's days until expiry, whether
 * chat access is granted and which NavigationTarget opens next; resolveNextStep asks canAccessFull
 * first, and canAccessFull uses canUseBasicAccess, so the checks always run in this fixed order.
 */
package unnamed;

public class AccessRules {

    public static boolean canUseBasicAccess(ClubUser user) {
        if (!user.isFemale()) {
            return false;
        }

        return user.isVip();
    }

    public static boolean canAccessFull(ClubUser targetUser, ClubUser currentUser) {
        if (currentUser.isTestAccount()) {
            return true;
        }

        // A target who can message keeps access only while days until expiry is above zero; at
        // zero or below, this falls through to the later checks.
        if (targetUser.canMessage() && ServerClock.getInstance().getDaysUntilExpiry() > 0) {
            return true;
        }

        // For a female VIP target, the hidden flag alone decides, so the premium-chat check below
        // is never reached for her.
        if (canUseBasicAccess(targetUser)) {
            return targetUser.isHidden();
        }

        if (!targetUser.isFemale()) {
            return false;
        }

        return !targetUser.isPremiumRequiredForChat();
    }

    public static NavigationTarget resolveNextStep(ClubUser targetUser, ClubUser currentUser) {
        if (canAccessFull(targetUser, currentUser)
                || UserType.fromLabel("TravelClub") == UserType.PG) {
            return NavigationTarget.GO_MESSAGE;
        }

        // Reached only when canAccessFull failed; expired messaging then picks the female or male
        // MC target by the target's gender.
        if (targetUser.canMessage() && ServerClock.getInstance().getDaysUntilExpiry() <= 0) {
            return targetUser.isFemale()
                    ? NavigationTarget.GO_FEMALE_MC
                    : NavigationTarget.GO_MALE_MC;
        }

        if (canUseBasicAccess(targetUser)) {
            return NavigationTarget.GO_VERIFY_EMAIL;
        }

        return targetUser.isFemale()
                ? NavigationTarget.GO_MESSAGE
                : NavigationTarget.GO_MALE_MC;
    }
}
