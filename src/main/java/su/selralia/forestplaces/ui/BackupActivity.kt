/*
 * Lets the user back up and restore the app's places, routes and photos, either to a folder picked
 * on the device or to a Google Drive folder. The radio buttons set mBackupType, and the
 * confirmation dialogs, backupDatabase and restoreDatabase route on that value. The local path
 * goes through a system folder picker, and the Drive path goes through Google sign-in, with one
 * result launcher for each purpose. The copying and network work runs on the IO coroutine scope.
 * Its result string comes back through runOnUiThread, which re-enables the controls and offers a
 * restart through restartApp, which schedules a relaunch and ends the process.
 */
package su.selralia.forestplaces.ui

import android.app.Activity
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.DocumentsContract
import android.text.TextUtils
import android.view.View
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.documentfile.provider.DocumentFile
import androidx.lifecycle.ViewModelProvider

import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.Scope
import com.google.android.material.snackbar.Snackbar
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential
import com.google.api.client.http.javanet.NetHttpTransport
import com.google.api.client.json.gson.GsonFactory
import com.google.api.services.drive.Drive
import com.google.api.services.drive.DriveScopes

import java.io.File
import java.io.IOException
import java.util.ArrayList
import java.util.Date
import java.util.Locale

import kotlin.system.exitProcess

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

import su.selralia.forestplaces.DataRepository
import su.selralia.forestplaces.ErrorTrap
import su.selralia.forestplaces.R
import su.selralia.forestplaces.db.AppDatabase
import su.selralia.forestplaces.utils.BackupDatabase
import su.selralia.forestplaces.utils.FileTools
import su.selralia.forestplaces.utils.GoogleDriveServiceHelper
import su.selralia.forestplaces.utils.GpxTool
import su.selralia.forestplaces.utils.PreferencesTools
import su.selralia.forestplaces.vm.NetworkStateViewModel
import su.selralia.forestplaces.vm.PlaceListViewModel

import timber.log.Timber

class BackupActivity : AppCompatActivity() {

    /**
     * The views are found in onCreate. updateProgress and onFinishFolderBackup null-check them,
     * while most other code asserts them with !!.
     */
    private var mFileTextView: TextView? = null
    private var mTimeTextView: TextView? = null
    private var mPercentTextView: TextView? = null
    private var mProgressBar: ProgressBar? = null

    /**
     * Holds either BACKUP_SD_CARD or BACKUP_GOOGLE_DRIVE. The radio buttons write it; setUiByType,
     * backupDatabase, restoreDatabase and both confirmation dialogs read it.
     */
    private var mBackupType: Int = 0
    private lateinit var mViewModel: PlaceListViewModel
    /**
     * The display name of the last local backup folder. onCreate loads it from preferences, a
     * backup or restore replaces it with the picked folder's name, and backupDatabaseToUri writes
     * it back to preferences in its finally block.
     */
    private var mSdCardBackupName: String? = null
    /**
     * Built in onCreate as "APP.<app_name_for_backup>.BACKUP", and used as the name of the Drive
     * folder at the root. Reading it before onCreate throws, because it is lateinit.
     */
    private lateinit var mGoogleDriveBackupName: String
    /**
     * Replaced after every successful sign-in. The Drive backup and restore entry points return at
     * once while it is null.
     */
    internal var mGoogleDriveServiceHelper: GoogleDriveServiceHelper? = null
    private lateinit var networkStateViewModel: NetworkStateViewModel
    /**
     * Caches the modified time of the Drive backup. While it is null, each time Drive is selected
     * a sign-in starts to fetch the time. Only onGoogleBackupRestored sets it, and only with a
     * non-empty string.
     */
    private var mLatestGoogleDriveBackupTime: String? = null

    /**
     * SupervisorJob keeps one failing child coroutine from cancelling the scope or its other
     * children. Dispatchers.IO keeps the file and network work off the main thread.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    // *****************
    // CREATE ACTIVITY
    // *****************

    init {
        // Runs before onCreate, so the first setUiByType call takes the local-storage branch. The
        // field's default of 0 matches neither type constant.
        mBackupType = BACKUP_SD_CARD
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_backup_database)
        // This must be set before setUiByType, whose Drive branch shows it, and before any Drive
        // upload or download, which look up the folder by this name.
        mGoogleDriveBackupName = "APP." + getString(R.string.app_name_for_backup) + ".BACKUP"

        mSdCardBackupName = PreferencesTools.getLatestBackupName(this)
        mViewModel = ViewModelProvider(this).get(PlaceListViewModel::class.java)

        mProgressBar = findViewById(R.id.progress_bar)
        mFileTextView = findViewById(R.id.tv_backup_file)
        mTimeTextView = findViewById(R.id.tv_backup_time)
        mPercentTextView = findViewById(R.id.tv_percent)

        networkStateViewModel = ViewModelProvider(this).get(NetworkStateViewModel::class.java)
        // Each change in connectivity re-runs setUiByNetwork, which turns the Drive radio button
        // on or off and shows a toast when offline.
        networkStateViewModel.isNetworkAvailable().observe(this, { isNetworkConnected ->
            setUiByNetwork(isNetworkConnected)
        })

        // Runs last, because it needs mViewModel, networkStateViewModel and the text views, which
        // are all set above.
        setUiByType(mBackupType)
    }

    override fun onDestroy() {
        // Work under way runs to its end, but its results no longer reach this screen's views.
        scope.cancel()
        super.onDestroy()
    }


    // *******************
    // SELECT BACKUP TYPE
    // *******************

    private fun setUiByType(backupType: Int) {
        // Reads the network value directly, with !!, instead of waiting for the observer. The
        // Drive radio button is first synced to the network state, then the branch for the chosen
        // type fills in the file name and time.
        if (networkStateViewModel.isNetworkAvailable().value!!) {
            setUiByNetwork(true)
        } else {
            setUiByNetwork(false)
        }
        if (backupType == BACKUP_SD_CARD) {
            // Re-enables every control, the Drive radio button included, after the network sync
            // above.
            setUiEnabled(true)
            mFileTextView!!.text = mSdCardBackupName
            val latestBackupTime = PreferencesTools.getLatestBackupTime(this)
            // The stored time is in epoch milliseconds. A value of 0 or less means no backup has
            // been recorded, and the time field is left blank.
            if (latestBackupTime > 0)
                mTimeTextView!!.text = Date(latestBackupTime).toString()
            else mTimeTextView!!.text = ""
        } else if (backupType == BACKUP_GOOGLE_DRIVE) {
            mFileTextView?.text = mGoogleDriveBackupName
            // With no cached time, choosing Drive starts a sign-in. The date launcher then reads
            // the time from Drive, so only the first choice in each activity instance needs a
            // round trip. The Drive branch never calls setUiEnabled, so the controls keep their
            // current state.
            if (mLatestGoogleDriveBackupTime != null)
                mTimeTextView!!.text = mLatestGoogleDriveBackupTime
            else
            {
                mTimeTextView?.text = ""
                requestSignIn(REQUEST_SIGN_IN_FOR_LATEST_BACKUP_DATE)
            }
        }
    }

    private fun setUiByNetwork(isNetworkConnected: Boolean) {
        // Because setUiByType calls this on every radio click, the offline toast appears again on
        // each click, not only when the network state changes.
        if (!isNetworkConnected) {
            findViewById<View>(R.id.radio_google_drive).isEnabled = false
            Toast.makeText(this,
                getString(R.string.msg_no_internet_for_google_drive),
                Toast.LENGTH_LONG).show()
        } else {
            findViewById<View>(R.id.radio_google_drive).isEnabled = true
        }
    }

    /**
     * While disabled, the progress bar and the percentage are shown, which marks a running
     * operation. Enabling hides them again.
     */
    private fun setUiEnabled(enabled : Boolean) {
        findViewById<View>(R.id.btn_backup).isEnabled = enabled
        findViewById<View>(R.id.btn_restore).isEnabled = enabled
        findViewById<View>(R.id.radio_google_drive).isEnabled = enabled
        findViewById<View>(R.id.radio_sd_card).isEnabled = enabled
        mFileTextView!!.isEnabled = enabled
        mTimeTextView!!.isEnabled = enabled
        if (enabled) {
            // Adds an observer that disables only the backup button when the place list is null or
            // empty. Restore stays possible even when there are no places. LiveData hands the
            // current value to a new observer, so the check applies right away.
            mViewModel.allPlaces.observe(this, {
                Timber.d("Updating list of places from LiveData" +
                    " in ViewModel from PlacesActivity")
                if (it == null || it.isEmpty()) {
                    findViewById<View>(R.id.btn_backup).isEnabled = false
                }
            })
        }
        if (enabled) {
            if (mProgressBar != null) mProgressBar!!.visibility = View.INVISIBLE
            if (mPercentTextView != null) mPercentTextView!!.visibility = View.INVISIBLE
        } else {
            if (mProgressBar != null) mProgressBar!!.visibility = View.VISIBLE
            if (mPercentTextView != null) mPercentTextView!!.visibility = View.VISIBLE
        }
    }

    fun onRadioButtonClicked(view: View) {
        // An unchecked click leaves mBackupType as it is, but setUiByType still runs and refreshes
        // the labels.
        val checked = (view as RadioButton).isChecked
        when (view.id) {
            R.id.radio_google_drive -> if (checked) {
                mBackupType = BACKUP_GOOGLE_DRIVE
            }
            R.id.radio_sd_card -> if (checked) {
                mBackupType = BACKUP_SD_CARD
            }
            else -> {
            }
        }
        setUiByType(mBackupType)
    }

    private fun backupDatabase() {
        // The local choice opens the folder picker. The Drive choice starts a sign-in, and its
        // launcher performs the upload.
        when (mBackupType) {
            BACKUP_SD_CARD -> {
                backupDatabaseToSDCard()
            }
            BACKUP_GOOGLE_DRIVE -> {
                requestSignIn(REQUEST_SIGN_IN_FOR_BACKUP)
            }
        }
    }

    private fun restoreDatabase() {
        // This Snackbar is a second confirmation after the dialog. Only its "yes" action starts a
        // restore; letting it time out does nothing.
        Snackbar.make(mFileTextView!!, R.string.warn_replace_data, Snackbar.LENGTH_LONG)
            .setAction(R.string.yes, {
                when (mBackupType) {
                    BACKUP_SD_CARD -> {
                        restoreDatabaseFromSDCard()
                    }
                    BACKUP_GOOGLE_DRIVE -> {
                        requestSignIn(REQUEST_SIGN_IN_FOR_RESTORE)
                    }
                }
            }).show()
    }

    fun showBackupConfirmationDialog(view : View) {
        val builder =  AlertDialog.Builder(this)
        var backupMsg = ""
        when (mBackupType) {
            BACKUP_SD_CARD -> {
                backupMsg = getString(R.string.mgs_backup_attention)
            }
            BACKUP_GOOGLE_DRIVE -> {
                backupMsg = getString(R.string.msg_backup_to_google_drive)
            }
        }
        // Any other mBackupType value leaves the message empty, while the positive button still
        // calls backupDatabase, which then does nothing.
        builder.setMessage(backupMsg)
        builder.setPositiveButton(R.string.backup_database,
            { _, _ -> backupDatabase() })
        builder.setNegativeButton(R.string.cancel,
            { dialog, _ -> dialog?.dismiss() })
        val dialog = builder.create()
        dialog.show()
    }

    fun showRestoreConfirmationDialog(view : View) {
        val builder =  AlertDialog.Builder(this)
        var restoreMsg = ""
        when (mBackupType) {
            BACKUP_SD_CARD -> {
                restoreMsg = getString(R.string.msg_restore_from_sd_card)
            }
            BACKUP_GOOGLE_DRIVE -> {
                restoreMsg = getString(R.string.msg_restore_from_google_drive)
            }
        }
        builder.setMessage(restoreMsg)
        builder.setPositiveButton(R.string.restore_database,
            { _, _ -> restoreDatabase() })
        builder.setNegativeButton(R.string.cancel,
            { dialog, _ -> dialog?.dismiss() })
        val dialog = builder.create()
        dialog.show()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // An empty result array, which comes from a cancelled request, also counts as denied and
        // closes the activity. A grant re-runs the action that matches the request code, 4 for
        // restore and 5 for backup.
        if (grantResults.size == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Timber.i("We can now safely use the storage we requested access.")
            when (requestCode) {
                REQUEST_READ_EXTERNAL_STORAGE -> {
                    restoreDatabase()
                }
                REQUEST_WRITE_EXTERNAL_STORAGE -> {
                    backupDatabase()
                }
            }
        } else {
            Timber.w("Permission was denied or request was cancelled.")
            finish()
        }
    }

    // ***********************
    // BACKUP TO LOCAL STORAGE
    // ***********************


    private val requestRestoreAsDocumentLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            // The launchers are property initializers, so they are registered while the activity
            // is being constructed, as the result API requires. data.data!! throws if the picker
            // returns no URI.
            result.data?.also { data ->
                val uri = data.data!!
                // Masking keeps only the read-grant bit from the returned flags, so only read
                // access is persisted for a restore folder.
                val takeFlags: Int = data.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION
                contentResolver.takePersistableUriPermission(uri, takeFlags)
                restoreDatabaseFromFolder(uri)
            }
        }
    }

    private val requestBackupToUriLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            result.data?.also { data ->
                val uri = data.data!!
                // A backup needs both read and write grants on the tree, so both bits are kept
                // before the permission is persisted.
                val takeFlags: Int = data.flags and (Intent.FLAG_GRANT_READ_URI_PERMISSION
                        or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                contentResolver.takePersistableUriPermission(uri, takeFlags)
                backupDatabaseToFolder(uri)
            }
        }
    }

    private fun requestRestoreAsDocument() {
        // ACTION_OPEN_DOCUMENT_TREE lets the user pick a whole directory. Its tree URI is what
        // DocumentFile.fromTreeUri expects later.
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
        requestRestoreAsDocumentLauncher.launch(intent)
    }

    private fun requestBackupToUri() {
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
        requestBackupToUriLauncher.launch(intent)

    }

    private fun backupDatabaseToSDCard() {
        requestBackupToUri()
    }

    /**
     * Runs on the main thread, from the picker callback. It disables the controls and then hands
     * the copy to the IO scope.
     */
    private fun backupDatabaseToFolder(uri: Uri) {
        onPreExecuteBackup()
        Timber.d("Do backup to $uri")
        setUiEnabled(false)

        scope.launch {
            // async followed at once by await simply runs the copy in a child coroutine and waits
            // for it. The resulting message then goes to onFinishFolderBackup, which posts to the
            // UI thread.
            val msg = scope.async{
                backupDatabaseToUri(uri)
            }.await()
            onFinishFolderBackup(msg)
        }
    }

    /**
     * Returns a message for the Snackbar: the success text, the missing-folder text, or the
     * exception message. An exception with no message becomes the string "null". The chosen folder
     * is emptied first, so afterwards it holds only this backup: the GPX export, the raw database
     * file and the photos.
     */
    internal fun backupDatabaseToUri(uri : Uri?) : String {

        var count = 0
        val context = this.applicationContext
        val dbFile = getDatabasePath("forest_places_db")
        val imgFolder = getExternalFilesDir(Environment.DIRECTORY_PICTURES)

        // The outer try exists only for the finally block. Even the early return for a missing
        // photo folder, and every failure, still store mSdCardBackupName in preferences.
        try {
            if (imgFolder == null) {
                Timber.e(getString(R.string.msg_no_folder_for_photo_backup))
                return getString(R.string.msg_no_folder_for_photo_backup)
            }

            try {
                // A null uri fails here with a NullPointerException, which the catch below turns
                // into the returned message.
                var dirTree = DocumentFile.fromTreeUri(context, uri!!)
                if (dirTree != null) {
                    // Every document in the picked folder is deleted before writing. If
                    // fromTreeUri returns null, the deletion is skipped and the name stays
                    // unchanged, but the copies below still go to the same uri.
                    for (file in dirTree.listFiles()) {
                        val fileUri: Uri = file.uri
                        DocumentsContract.deleteDocument(context.contentResolver, fileUri)
                    }
                    mSdCardBackupName = dirTree.name
                }

                val gpxTool = GpxTool(context)
                val db: AppDatabase = AppDatabase.getInstance(context)
                // Two forms of the data are written. The GPX export comes first because a restore
                // looks for it first; the SQLite file is the fallback.
                gpxTool.copyDatabaseToGpx(
                    db,
                    "forest_places_db.gpx",
                    uri
                )

                FileTools.copyFileToUri(
                    context,
                    dbFile.parent,
                    "forest_places_db",
                    "application/x-sqlite3",
                    uri
                )

                val files = imgFolder.list()
                if (files != null) {
                    for (fileName in files) {
                    // The MIME type comes from the text after the last dot, so "a.b.jpg" gives
                    // "image/jpg". A name with no dot gives index -1 + 1 = 0, and the whole name
                    // becomes the subtype.
                    val extension =
                        fileName.substring(fileName.lastIndexOf(".") + 1)
                    count++
                        FileTools.copyFileToUri(
                            context,
                            imgFolder.path,
                            fileName,
                            "image/$extension",
                            uri
                        )
                        // Progress is reported after each photo. With 3 photos the display reads
                        // 33%, 66% and 100%.
                        updateProgress(count, files.size)
                    }
                }

            } catch (e: Exception) {
                Timber.e(e)
                return e.message.toString()
            }
        } finally {
            PreferencesTools.setLatestBackupName(
                this,
                mSdCardBackupName
            )
        }

        return getString(R.string.msg_db_is_saved)
    }

    private fun restoreDatabaseFromSDCard() {
        requestRestoreAsDocument()
    }

    /**
     * The folder name is shown on the main thread before the work starts. The restore then runs on
     * the IO scope and reports through the same finish handler as a backup.
     */
    private fun restoreDatabaseFromFolder(uri: Uri) {
        onPreExecuteBackup()
        Timber.d("Do restore from $uri")
        setUiEnabled(false)

        val dir : DocumentFile? = DocumentFile.fromTreeUri(this, uri)
        mSdCardBackupName = dir?.name
        mFileTextView?.text = mSdCardBackupName

        scope.launch {
            val msg = scope.async{
                restoreDatabaseFromUri(uri)
            }.await()
            onFinishFolderBackup(msg)
        }
    }

    /**
     * The local photo folder is wiped before anything is read from the backup. The data comes from
     * the GPX file when there is one, and otherwise from the raw database file. Every other file
     * is then copied into the photo folder.
     */
    internal fun restoreDatabaseFromUri(uri : Uri) : String {

        var count = 0
        val context = this.applicationContext
        val dbFile = getDatabasePath("forest_places_db")
        val imgFolder = getExternalFilesDir(Environment.DIRECTORY_PICTURES)

        if (imgFolder == null) {
            Timber.e(getString(R.string.msg_no_backup_of_photos))
            return getString(R.string.msg_no_backup_of_photos)
        }

        try {
            // The wipe happens even if the picked folder later turns out to hold no backup. mkdirs
            // recreates the empty folder so the copies below have a target.
            FileTools.deleteFolder(imgFolder)
            if (!imgFolder.exists()) imgFolder.mkdirs()

            var dirTree = DocumentFile.fromTreeUri(context, uri)
            if (dirTree != null) {

                // The GPX route does not touch the database file. It loads the places and tracks
                // and replaces the repository's data with them.
                val gpxBackup = dirTree.findFile("forest_places_db.gpx")
                if (gpxBackup != null) {
                    val gpxTool = GpxTool(context)
                    val places = gpxTool.loadPlacesFromGpx(gpxBackup.uri)
                    val routes = gpxTool.loadTracksFromGpxFile(gpxBackup.uri)
                    DataRepository.getInstance(applicationContext).replaceData(places, routes)
                    Timber.i("File: %s", gpxBackup.uri)
                } else {
                    val dbBackup = dirTree.findFile("forest_places_db")
                    if (dbBackup != null) {
                        // The open database is closed and its singleton dropped before the file is
                        // overwritten, so the next getInstance opens the restored file.
                        AppDatabase.getInstance(this).close()
                        AppDatabase.destroyInstance()
                        FileTools.copyUriToFile(context, dbBackup.uri, dbFile)
                        Timber.i("File: %s", dbBackup.uri)
                    }
                }

                // Progress is counted against all files, skipped ones included. With a GPX file, a
                // database file and 3 photos, size is 5 and progress ends at 60%.
                val files = dirTree.listFiles()
                Timber.i(files.contentToString())

                for (file in files) {
                    var fileName: String? = null
                    // The name is the last segment of the document URI's decoded path.
                    if (file.uri.path != null) {
                        fileName = File(file.uri.path!!).name
                    }
                    // Database and GPX files are skipped, everything else goes to the photo folder
                    if (fileName == null || !fileName.contains("forest_places_db")) {
                        // A null name is passed on as a null target file. Any name containing
                        // "forest_places_db" is skipped, not only the two exact backup file names.
                        FileTools.copyUriToFile(context, file.uri, if (fileName != null)
                            File(imgFolder, fileName) else null)
                        count++
                        updateProgress(count, files.size)
                        Timber.i("File: %s", fileName)
                    }
                }
            }

        } catch (e: Exception) {
            Timber.e(e)
            return e.message.toString()
        }
        return getString(R.string.msg_db_is_restored)
    }

    // ************************
    // BACKUP TO GOOGLE DRIVE
    // ************************

    private fun requestSignIn(requestCode : Int) {

        // Asks for the email and the drive.file scope, which limits Drive access to files this app
        // created or opened. The request code only selects which launcher gets the sign-in intent;
        // unknown codes do nothing.
        Timber.d("Requesting sign-in")
        val signInOptions = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestEmail()
            .requestScopes(Scope(DriveScopes.DRIVE_FILE))
            .build()
        val client = GoogleSignIn.getClient(this, signInOptions)
        when (requestCode) {
            REQUEST_SIGN_IN_FOR_BACKUP -> {
                backupDatabaseToGoogleDriveLauncher.launch(client.signInIntent)
            }
            REQUEST_SIGN_IN_FOR_RESTORE -> {
                restoreDatabaseFromGoogleDriveLauncher.launch(client.signInIntent)
            }
            REQUEST_SIGN_IN_FOR_LATEST_BACKUP_DATE -> {
                getDateBackupFromGoogleDriveLauncher.launch(client.signInIntent)
            }
        }
    }

    private fun getGoogleDriveHelper(googleAccount: GoogleSignInAccount): GoogleDriveServiceHelper {
        // The credential is bound to the signed-in account and the same drive.file scope that was
        // requested at sign-in.
        val credential = GoogleAccountCredential.usingOAuth2(
            this, setOf(DriveScopes.DRIVE_FILE))
        credential.selectedAccount = googleAccount.account
        // A non-empty root URL from preferences replaces the Drive client's default endpoint. An
        // empty one leaves the library default.
        val googleDriveService = Drive.Builder(
            NetHttpTransport(),
            GsonFactory(),
            credential)
            .setApplicationName(getString(R.string.app_name))
            .apply { PreferencesTools.getDriveRootUrl(this@BackupActivity).takeIf { it.isNotEmpty() }?.let { setRootUrl(it) } }
            .build()
        return GoogleDriveServiceHelper(googleDriveService)
    }

    private val backupDatabaseToGoogleDriveLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            // Only RESULT_OK is handled. A failed sign-in task has no listener here, so nothing
            // changes on screen. The helper is rebuilt for the account that signed in, and then
            // the upload starts.
            GoogleSignIn.getSignedInAccountFromIntent(result.data)
                .addOnSuccessListener { googleAccount ->
                    Timber.d("Signed in as %s", googleAccount.email)
                    mGoogleDriveServiceHelper = getGoogleDriveHelper(googleAccount)
                    backupDatabaseToGoogleDrive()
                }
        }
    }

    /**
     * The same sign-in handling as for backup, but it then runs a full restore, downloading first
     * and reading the date after.
     */
    private val restoreDatabaseFromGoogleDriveLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            GoogleSignIn.getSignedInAccountFromIntent(result.data)
                .addOnSuccessListener { googleAccount ->
                    Timber.d("Signed in as %s", googleAccount.email)
                    mGoogleDriveServiceHelper = getGoogleDriveHelper(googleAccount)
                    restoreDatabaseFromGoogleDrive(false)
                }
        }
    }

    /**
     * It passes true, so only the backup date is read; no data is downloaded.
     */
    private val getDateBackupFromGoogleDriveLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            GoogleSignIn.getSignedInAccountFromIntent(result.data)
                .addOnSuccessListener { googleAccount ->
                    Timber.d("Signed in as %s", googleAccount.email)
                    mGoogleDriveServiceHelper = getGoogleDriveHelper(googleAccount)
                    restoreDatabaseFromGoogleDrive(true)
                }
        }
    }

    private fun onPreExecuteBackup() {
        setUiEnabled(false)
    }

    private fun updateProgress(value : Int, max : Int) {
        // Integer division truncates, so 2 of 3 gives 66. A max of 0 shows 100%, so an empty job
        // does not divide by zero.
        var percent = 100
        if (max != 0) {
            percent = 100 * value / max
        }
        // The run block executes in place on the calling IO thread, and runOnUiThread is what
        // moves the text update to the main thread.
        Dispatchers.Main.run {
            runOnUiThread {
                if (mPercentTextView != null)
                    mPercentTextView?.text = String.format(Locale.getDefault(),
                        "%d%%", percent)
            }
        }
    }

    private fun onUploadedBackupToGoogleDrive(msg: String?) {
        Dispatchers.Main.run {
            runOnUiThread {
                // The message is shown until the user acts, and the restart action relaunches the
                // app. The controls come back even while the Snackbar stays up.
                Snackbar.make(mTimeTextView!!, msg!!, Snackbar.LENGTH_INDEFINITE)
                    .setAction(R.string.restart, {
                        restartApp(applicationContext)
                    })
                    .show()
                setUiEnabled(true)
            }
        }
    }

    private fun onFinishFolderBackup(msg: String?) {
        Dispatchers.Main.run {
            runOnUiThread {
                setUiEnabled(true)
                if (mFileTextView != null) mFileTextView?.text = mSdCardBackupName
                // The time comes from preferences. A value of 0 or less leaves the previous text
                // in place.
                val latestBackupTime = PreferencesTools.getLatestBackupTime(this@BackupActivity)
                if (latestBackupTime > 0)
                    if (mTimeTextView != null)
                        mTimeTextView?.text = Date(latestBackupTime).toString()
                Snackbar.make(mTimeTextView!!, msg!!, Snackbar.LENGTH_INDEFINITE)
                    .setAction(R.string.restart, {
                        restartApp(applicationContext)
                    })
                    .show()
            }
        }
    }

    private fun backupDatabaseToGoogleDrive() {
        // This is reached only from the backup launcher, after it has just set the helper.
        if (mGoogleDriveServiceHelper == null) {
            return
        }
        Timber.d("Do backup to Google Drive")
        onPreExecuteBackup()

        scope.launch {
            val msg = scope.async {
                uploadDbToGoogleDrive(this@BackupActivity,
                    mGoogleDriveServiceHelper!!)
            }.await()
            onUploadedBackupToGoogleDrive(msg)
            // After the upload, the Drive date is read again so the label shows the new backup.
            // That disables the controls once more until the date comes back.
            runOnUiThread { restoreDatabaseFromGoogleDrive(true) }
        }
    }

    private fun restoreDatabaseFromGoogleDrive(lookAtDateOnly : Boolean) {
        if (mGoogleDriveServiceHelper == null) {
            return
        }
        Timber.d("Do restore from Google Drive")
        onPreExecuteBackup()

        scope.launch {
            // The flag is written inside the child coroutine. It is read only after await, when
            // that coroutine has finished.
            var restored = false
            val msg = scope.async {
                if (!lookAtDateOnly)
                    restored = downloadDbFromGoogleDrive(application,
                        mGoogleDriveServiceHelper)
                // The date is read in both modes. After a restore, the time label and the restore
                // button reflect what is on Drive.
                getGoogleBackupDate()
            }.await()
            onGoogleBackupRestored(msg, restored)
        }
    }

    /**
     * Returns null when the backup folder or its "forest_places_db" file is missing, or on
     * IOException, whose message is shown; the date is then read again on the next Drive choice.
     */
    internal fun getGoogleBackupDate(): String? {
        try {
            // Looks for the newest folder with the backup name at the root (parent null), then for
            // the newest "forest_places_db" file inside it. Its modified time, as text, becomes
            // the shown backup time.
            val fileId: String? = mGoogleDriveServiceHelper!!.getLatestFileId(
                mGoogleDriveBackupName, null,
                "application/vnd.google-apps.folder"
            )
            return fileId?.let {
                mGoogleDriveServiceHelper!!.getLatestFile("forest_places_db", it, null)?.let { file ->
                    file.modifiedTime.toString()
                }
            }
        } catch (e: IOException) {
            runOnUiThread { ErrorTrap.showErrorMsg(applicationContext, e) }
            return null
        }
    }

    private fun onGoogleBackupRestored(backupTimeStr : String?, needRestart : Boolean) {
        Dispatchers.Main.run {
            runOnUiThread {
                setUiEnabled(true)

                // A null or empty time means there is nothing to restore, so the restore button is
                // disabled. A real time is cached, so choosing Drive again skips the sign-in.
                if (TextUtils.isEmpty(backupTimeStr)) {
                    mTimeTextView!!.text = ""
                    findViewById<View>(R.id.btn_restore).isEnabled = false
                } else {
                    mLatestGoogleDriveBackupTime = backupTimeStr
                    mTimeTextView!!.text = mLatestGoogleDriveBackupTime
                    findViewById<View>(R.id.btn_restore).isEnabled = true
                }

                // The restart prompt appears only when a full restore reported success. Date-only
                // reads show nothing.
                if (needRestart)
                    Snackbar.make(mTimeTextView!!, R.string.msg_db_is_restored, Snackbar.LENGTH_INDEFINITE)
                        .setAction(R.string.restart, {
                            restartApp(applicationContext)
                        })
                        .show()
          }
        }
    }

    /**
     * Returns the Snackbar message: the success text, the missing-photo-folder text, or the
     * exception message. The backup folder is found or created, the photo subfolder is synced as
     * JPEGs, and the GPX export and raw database file are uploaded last.
     */
    internal fun uploadDbToGoogleDrive(context : Context, googleDriveServiceHelper : GoogleDriveServiceHelper) : String {

        var dbFile = context.getDatabasePath("forest_places_db")
        val photoFolder = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        val backupFolderName = mGoogleDriveBackupName
        var operationIndex = 0

        try {
            updateProgress(operationIndex, 100)

            // Among folders with this name at the Drive root, the newest is used. A new folder is
            // created only when none exists.
            var fileId: String? = googleDriveServiceHelper.getLatestFileId(backupFolderName, null,
                "application/vnd.google-apps.folder")
            if (fileId == null) {
                // Create backup folder in Google Drive
                fileId = googleDriveServiceHelper.createFolder(backupFolderName, null)
            }
            googleDriveServiceHelper.deleteAllVersionsOfFile(dbFile.name, fileId, null)

            if (photoFolder == null) {
                runOnUiThread { ErrorTrap.showErrorMsg(applicationContext, getString(R.string.msg_photo_folder_not_found)) }
                return getString(R.string.msg_photo_folder_not_found)
            }

            // The Drive photo subfolder uses the local photo folder's own name, which is the
            // Pictures directory of the app's external files. It is created when missing.
            val imagesId: String? = googleDriveServiceHelper.getLatestFileId(photoFolder.name, fileId,
                "application/vnd.google-apps.folder")
            val photosId : String = imagesId
                ?: googleDriveServiceHelper.createFolder(photoFolder.name, fileId)

            val photosInGoogleDrive = ArrayList<String>()

            for (photo in googleDriveServiceHelper.getFileList(photosId, "image/jpeg")) {
                photosInGoogleDrive.add(photo.name)
            }

            // Only names ending in ".jpg" count, in any case, so "IMG.JPG" is included and
            // "a.jpeg" is not. A null listing throws here and ends in the catch.
            val photosOnDisk = photoFolder.list { _, name ->
                name.lowercase(Locale.getDefault()).endsWith(".jpg") }!!.toList()
            // BackupDatabase is called with the Drive names first and the disk names second.
            // downloadDbFromGoogleDrive swaps that order.
            val toDelete = BackupDatabase.getToDelete(photosInGoogleDrive, photosOnDisk)
            val toUpload = BackupDatabase.getToUpload(photosInGoogleDrive, photosOnDisk)
            val fileCount = toDelete.size + toUpload.size
            updateProgress(0, fileCount)

            // The post-increment reports progress before counting the step. With 4 photo
            // operations the display reads 0%, 25%, 50% and 75%, then jumps to the fixed 98%, 99%
            // and 100% for the final uploads.
            for (photoName in toDelete) {
                googleDriveServiceHelper.deleteAllVersionsOfFile(photoName, photosId, "image/jpeg")
                updateProgress(operationIndex++, fileCount)
            }

            for (photoName in toUpload) {
                googleDriveServiceHelper.uploadFileToFolder(
                    File(photoFolder, photoName), photosId,
                    "image/jpeg"
                )
                updateProgress(operationIndex++, fileCount)
            }

            // The GPX export is first written to the app cache and then uploaded from there. Any
            // earlier GPX copy on Drive is deleted before the upload.
            val gpxName = context.cacheDir.toString() + "/" + "forest_places_db.gpx"
            val gpxTool = GpxTool(context)
            val db: AppDatabase = AppDatabase.getInstance(context)
            gpxTool.copyDatabaseToGpxFile(db, gpxName)
            updateProgress(98, 100)
            googleDriveServiceHelper.deleteAllVersionsOfFile("forest_places_db.gpx", fileId,
                "application/gpx+xml")
            googleDriveServiceHelper.uploadFileToFolder(
                File(gpxName), fileId,
                "application/gpx+xml"
            )
            updateProgress(99, 100)
            // A null MIME type is passed for the raw database. Its earlier versions were removed
            // right after the folder lookup.
            googleDriveServiceHelper.uploadFileToFolder(dbFile, fileId, null)
            updateProgress(100, 100)
        } catch (e: Exception) {
            // The user sees a generic failure text through ErrorTrap, while the exception's own
            // message is returned for the Snackbar.
            runOnUiThread { ErrorTrap.showErrorMsg(applicationContext, getString(R.string.msg_backup_fails)) }
            return e.message.toString()
        }

        return getString(R.string.msg_db_is_saved)
    }

    /**
     * Returns whether the restore went through. Problems are reported through ErrorTrap, and the
     * caller reads the backup date afterwards whatever happened. The database instance is dropped
     * first so the next access reopens whatever file ends up on disk.
     */
    internal fun downloadDbFromGoogleDrive(context: Context, googleDriveServiceHelper : GoogleDriveServiceHelper?): Boolean {
        AppDatabase.destroyInstance()
        val photoFolder = context.getExternalFilesDir(
            Environment.DIRECTORY_PICTURES
        )
        // Every early failure returns false after showing a message. The caller still reads the
        // backup date afterwards.
        if (photoFolder == null) {
            runOnUiThread { ErrorTrap.showErrorMsg(applicationContext, getString(R.string.msg_no_folder_of_photos)) }
            return false
        }
        val backupFolderName = mGoogleDriveBackupName
        var operation = 0
        try {
            updateProgress(operation, 100)

            // The backup folder and its photo subfolder must both already exist on Drive. If
            // either is missing, the restore stops before any local file changes.
            val fileId: String? = googleDriveServiceHelper!!.getLatestFileId(backupFolderName, null,
                "application/vnd.google-apps.folder")
            if (fileId == null) {
                runOnUiThread { ErrorTrap.showErrorMsg( applicationContext, String.format(
                    getString(R.string.msg_gd_backup_folder_not_found), backupFolderName)) }
                return false
            }

            val photosId : String? = googleDriveServiceHelper.getLatestFileId(photoFolder.name, fileId,
                "application/vnd.google-apps.folder")
            if (photosId == null) {
                runOnUiThread { ErrorTrap.showErrorMsg(applicationContext, getString(R.string.msg_gd_photo_not_found)) }
                return false
            }

            val linkedPhotoNames = ArrayList<String>()

            for (file in googleDriveServiceHelper.getFileList(photosId, "image/jpeg")) {
                linkedPhotoNames.add(file.name)
            }

            val photosOnDisk = photoFolder.list { _, name ->
                name.lowercase(Locale.getDefault()).endsWith(".jpg") }!!.toList()
            // Disk names go first and Drive names second here, the reverse of the upload, so the
            // local photo folder is made to match Drive.
            val toDelete = BackupDatabase.getToDelete(photosOnDisk, linkedPhotoNames)
            val toDownload = BackupDatabase.getToUpload(photosOnDisk, linkedPhotoNames)
            val fileCount = toDelete.size + toDownload.size
            updateProgress(0, fileCount)

            for (photoName in toDelete) {
                val photoFile = File(photoFolder, photoName)
                photoFile.delete()
                // Deletions always report 0, so the percentage only moves during downloads.
                updateProgress(0, fileCount)
            }

            for (photoName in toDownload) {
                // Each photo is looked up again by name. A missing one stops the restore and
                // returns false, with the photos only partly synced.
                val driveFileId: String? = googleDriveServiceHelper.getLatestFileId(photoName, photosId,
                    "image/jpeg")
                if (driveFileId == null) {
                    runOnUiThread { ErrorTrap.showErrorMsg(applicationContext, String.format(
                        "File %s not found in Google Drive backup.", photoName)) }
                    return false
                }
                googleDriveServiceHelper.downloadFileFromFolder(
                    driveFileId,
                    photoFolder.path + "/" + photoName
                )
                // The pre-increment counts the step before reporting it, so 3 downloads read 33%,
                // 66% and 100%, followed by the fixed 99%.
                updateProgress(++operation, fileCount)
            }
            updateProgress(99, 100)
            val externalCacheDir = externalCacheDir

            // The GPX backup is preferred. It is downloaded to the external cache and parsed, and
            // it replaces the repository's places and routes.
            val gpxBackup: String? = googleDriveServiceHelper.getLatestFileId("forest_places_db.gpx", fileId,
                "application/gpx+xml")
            if (gpxBackup == null) {
                Timber.i("File %s not found in Google Drive backup.", "forest_places_db.gpx")
                val dbFile = context.getDatabasePath("forest_places_db")
                // Without a GPX file, the raw database file is downloaded straight over the local
                // database path. The instance dropped at the start lets the next access open this
                // file.
                val dbBackup : String? = googleDriveServiceHelper.getLatestFileId("forest_places_db", fileId, null)
                if (dbBackup == null) {
                    runOnUiThread { ErrorTrap.showErrorMsg(applicationContext, String.format(
                        "File %s not found in Google Drive backup.", "forest_places_db")) }
                    return false
                }
                googleDriveServiceHelper.downloadFileFromFolder(dbBackup, dbFile.path)
            } else {
                googleDriveServiceHelper.downloadFileFromFolder(gpxBackup,
                    externalCacheDir.toString() + "/" + "forest_places_db.gpx")
                val uri = Uri.fromFile(
                    File(externalCacheDir.toString() + "/" + "forest_places_db.gpx"))
                    val gpxTool = GpxTool(context)
                    val places = gpxTool.loadPlacesFromGpx(uri)
                    val routes = gpxTool.loadTracksFromGpxFile(uri)
                    DataRepository.getInstance(applicationContext).replaceData(places, routes)
                    Timber.i("File: %s", uri)
            }

            updateProgress(100, 100)
            return true
        } catch (e: Exception) {
            // Any exception, from the Drive calls or from GPX parsing, ends here as a generic
            // restore-failure message and a false result.
            runOnUiThread { ErrorTrap.showErrorMsg(applicationContext, getString(R.string.msg_restore_fails)) }
            return false
        }

    }


    companion object {
        /**
         * These two codes are only compared in onRequestPermissionsResult, to decide whether to
         * run restore or backup after a grant.
         */
        private const val REQUEST_READ_EXTERNAL_STORAGE = 4
        private const val REQUEST_WRITE_EXTERNAL_STORAGE = 5

        /**
         * The two values of mBackupType.
         */
        private const val BACKUP_SD_CARD = 1
        private const val BACKUP_GOOGLE_DRIVE = 2

        /**
         * These only choose the launcher inside requestSignIn; they are never handed to the
         * system.
         */
        private const val REQUEST_SIGN_IN_FOR_BACKUP = 10
        private const val REQUEST_SIGN_IN_FOR_RESTORE = 20
        private const val REQUEST_SIGN_IN_FOR_LATEST_BACKUP_DATE = 30

        fun restartApp(context: Context) {
            Timber.i("Restart app")
            val pendingIntentId = 0
            // The pending intent targets the package's launch activity. FLAG_CANCEL_CURRENT
            // replaces any earlier intent with the same id, 0.
            val pendingIntent = PendingIntent.getActivity(
                context, pendingIntentId,
                context.packageManager.getLaunchIntentForPackage(context.packageName),
                PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            val alarmManager =
                context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // Kotlin's indexed-assignment form of alarmManager.set(type, time, intent), which
            // schedules the launch 400 ms from now in wall-clock time.
            alarmManager[AlarmManager.RTC, System.currentTimeMillis() + 400] = pendingIntent
            // Ending the process makes the relaunch start from scratch, so the restored database
            // and data are loaded anew.
            exitProcess(0)
        }
    }


}
