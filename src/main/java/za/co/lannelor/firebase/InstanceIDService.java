/*
 * Subclasses the Firebase instance ID service; its token-refresh callback takes no action.
 */
package za.co.lannelor.firebase;

import com.google.firebase.iid.FirebaseInstanceIdService;

public class InstanceIDService extends FirebaseInstanceIdService {
    @Override
    public void onTokenRefresh() {
    }
}
