/*
 * Holds one eagerly created instance, whose user is only as fresh as the last call to refresh.
 */
package androidx.base;

import com.jalrezo.llq.osc.beanry.ReUserBean;

/** The signed-in user as last read from the store. */
public class LoginStateManager {
    private static final LoginStateManager instance = new LoginStateManager();
    public ReUserBean user;

    public static LoginStateManager getInstance() {
        return instance;
    }

    public void refresh() {
        // Reads the stored user with an empty key and replaces whatever was held before.
        user = UserService.getUser("");
    }
}
