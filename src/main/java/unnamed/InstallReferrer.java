package unnamed;

import android.os.Bundle;

/**
 * Reads the install referrer from a bundle.
 */
public class InstallReferrer {

    private final Bundle bundle;

    /**
     * bundle must not be null, or getInstallReferrer throws NullPointerException.
     */
    public InstallReferrer(Bundle bundle) {
        this.bundle = bundle;
    }

    /**
     * Returns the value of the "install_referrer" key from the bundle, if present.
     * @return null, if the referrer was not found.
     */
    public String getInstallReferrer() {
        return bundle.getString("install_referrer");
    }
}
