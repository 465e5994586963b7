package su.selralia.forestplaces.ui

import android.content.Context
import android.content.Intent
import com.google.android.gms.auth.GoogleAuthUtil
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Stands in for Google Play services' sign-in: the sign-in screen's result carries the account
 * under [EXTRA_ACCOUNT]; no account there means the user backed out.
 */
@Implements(GoogleSignIn::class)
class ShadowGoogleSignIn {
    companion object {
        const val EXTRA_ACCOUNT = "googleSignInAccount"

        @JvmStatic
        @Implementation
        fun getSignedInAccountFromIntent(data: Intent?): Task<GoogleSignInAccount> {
            val account = data?.getParcelableExtra<GoogleSignInAccount>(EXTRA_ACCOUNT)
            return if (account != null) Tasks.forResult(account)
            else Tasks.forException(ApiException(Status.RESULT_CANCELED))
        }
    }
}

/** Stands in for Play services' OAuth token for a signed-in account. */
@Implements(GoogleAuthUtil::class)
class ShadowGoogleAuthUtil {
    companion object {
        @JvmStatic
        @Implementation
        fun getToken(context: Context, accountName: String, scope: String): String = "token-of-$accountName"
    }
}
