/*
 * Carries one polled result: code, title, image URL and link.
 */
package unnamed;

public class ApiResponse {
    public int code;
    public String title;
    public String imageUrl;
    public String link;

    /**
     * Returns true for a null response, a zero code, or any null or empty string field; false only
     * when all four pass.
     */
    public static boolean isInvalid(ApiResponse response) {
        if (response == null) {
            return true;
        }
        if (response.title == null || response.title.isEmpty()) {
            return true;
        }
        if (response.code == 0) {
            return true;
        }
        if (response.imageUrl == null || response.imageUrl.isEmpty()) {
            return true;
        }
        if (response.link == null || response.link.isEmpty()) {
            return true;
        }
        return false;
    }
}
