/*
 * Shows the track catalogue in a RecyclerView and opens dialogs for signing in, choosing a
 * playlist and reading or writing a track's comments, building every view in code. onCreate reads
 * the catalogue from assets and calls buildScreen, which lays out the account button, the filter
 * chip and the list, then starts loading playlists for the discovery row. Backend calls go through
 * request, which runs the call on an IO thread and hands the result back to a callback on the main
 * thread; cancelling the scope in onDestroy stops any request still pending. The companion
 * functions are the targets of the separate click listener classes, and they reach back into the
 * activity through the instance passed to them.
 */
package com.telvevik.touhoumusicplayer

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.jvm.internal.Ref
import java.util.concurrent.CancellationException
import java.util.Locale

/**
 * The track list, with the discovery row of the user's playlists at position 0, and the account,
 * playlist and comment dialogs. Views are built in code.
 */
class MainActivity : Activity() {
    /**
     * Set in onCreate before anything else runs; it is not private because the companion functions
     * and the tests call the backend through it.
     */
    lateinit var firebase: FirebaseBackend
    /**
     * MainScope runs its coroutines on the main thread, so request callbacks may touch views
     * directly.
     */
    val scope = MainScope()
    /**
     * Read once in onCreate; openPlaylist maps a playlist's file names back to these tracks.
     */
    private lateinit var catalogue: List<Track>
    private lateinit var adapter: TrackAdapter
    /**
     * Button that leads back to the full catalogue; it is visible only while a playlist is being
     * shown.
     */
    private lateinit var chip: TextView
    // Null while signed out or still loading.
    private var playlists: List<NativePlaylist>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        firebase = FirebaseBackend(this)
        // The asset holds a JSON array of Track objects, read by Gson; a missing or malformed
        // asset throws here and onCreate fails.
        catalogue = assets.open("catalogue.json").reader().use {
            Gson().fromJson(it, Array<Track>::class.java).toList()
        }
        // Needs catalogue set first, because buildScreen lists it at once.
        buildScreen()
    }

    override fun onDestroy() {
        // Cancelling first stops pending requests, so their callbacks never touch views of a
        // destroyed activity.
        scope.cancel()
        super.onDestroy()
    }

    /**
     * Rebuilds the whole content view and replaces chip and adapter, so it is called again after
     * signing in or out to refresh the account button and the discovery row.
     */
    fun buildScreen() {
        val account = firebase.account()
        val root = vertical()
        // The label is the account name, or the email when the name is blank, or the sign_in text
        // when no one is signed in.
        root.addView(button(account?.name?.ifBlank { account.email } ?: getString(R.string.sign_in), R.drawable.ic_account_circle) {
            // With no account the button opens the sign-in dialog; otherwise it offers sign-out,
            // which rebuilds the screen signed out.
            if (account == null) showAuthDialog(null)
            else AlertDialog.Builder(this).setTitle(account.email)
                .setPositiveButton("Sign out") { _, _ -> firebase.signOut(); buildScreen() }
                .setNegativeButton(R.string.cancel, null).show()
        })
        chip = button("", R.drawable.ic_close) { showTracks(catalogue, null) }
        root.addView(chip)
        adapter = TrackAdapter()
        root.addView(RecyclerView(this).also {
            it.layoutManager = LinearLayoutManager(this)
            it.adapter = adapter
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        setContentView(root)
        // Shows the catalogue before loadPlaylists runs, so the discovery row first reads
        // please_wait, since playlists is still null.
        showTracks(catalogue, null)
        loadPlaylists()
    }

    /** Lists [tracks]: the whole catalogue with the discovery row, or a playlist's with its chip. */
    fun showTracks(tracks: List<Track>, playlistName: String?) {
        chip.visibility = if (playlistName == null) View.GONE else View.VISIBLE
        chip.text = getString(R.string.filter_chip, playlistName)
        // The discovery row is shown only with the full catalogue, that is, when no playlist name
        // is given.
        adapter.submit(tracks, playlistName == null)
    }

    private fun loadPlaylists() {
        // Resetting to null makes the discovery row show please_wait until the new list arrives.
        playlists = null
        // Signed out, the row is redrawn at once and shows a sign-in button, with no request made.
        if (firebase.account() == null) return adapter.notifyDiscovery()
        // No busy view; on failure the default toast shows the message and playlists stays null,
        // so the row keeps showing please_wait.
        request(null, { firebase.playlists() }) {
            playlists = it
            adapter.notifyDiscovery()
        }
    }

    private fun addToPlaylist(track: Track, button: TextView) {
        // Signed out, adding a track opens the sign-in dialog first; afterSuccess is null, so
        // success rebuilds the screen.
        if (firebase.account() == null) return showAuthDialog(null)
        // Fetches the playlists again instead of using the cached list, disabling the Add button
        // meanwhile; with no playlists the dialog has no items.
        request(button, { firebase.playlists() }) { lists ->
            AlertDialog.Builder(this).setTitle(R.string.my_playlists)
                .setItems(lists.map { it.name }.toTypedArray()) { _, which ->
                    request(button, { firebase.addTrackToPlaylist(lists[which].id, track) }) { added ->
                        toast((if (added) "Added to " else "Already in ") + lists[which].name)
                        // Reloads the playlists so the discovery row's song counts follow the
                        // change, for example from 1 to 2 songs.
                        loadPlaylists()
                    }
                }.show()
        }
    }

    fun showAuthDialog(afterSuccess: (() -> Unit)?) {
        val dialog = Dialog(this)
        // false means sign-in mode; the same holder is read by the submit click and flipped by the
        // toggle listener.
        val register = Ref.BooleanRef()
        val title = text(getString(R.string.welcome_back), 20f)
        val subtitle = text(getString(R.string.auth_subtitle_sign_in))
        // Name is asked for only in register mode, so it starts hidden.
        val name = field("Name").apply { visibility = View.GONE }
        val email = field("Email", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
        val password = field("Password", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
        val status = text("")
        val submit = Button(this).apply { setText(R.string.sign_in) }
        submit.setOnClickListener {
            // setText returns Unit, so this both shows the message and ends the click without a
            // request.
            if (!firebase.isConfigured()) return@setOnClickListener status.setText(NOT_CONFIGURED)
            // All three fields are read and trimmed when the button is clicked; in sign-in mode
            // the name value goes unused.
            val values = listOf(name, email, password).map { it.text.toString().trim() }
            request(submit, {
                // register.element is read when the work runs, so a toggle made before the click
                // decides which call is made.
                if (register.element) firebase.register(values[0], values[1], values[2])
                else firebase.signIn(values[1], values[2])
            }, { status.text = it }) {
                dialog.dismiss()
                // A caller such as showComments passes its own follow-up; with none the main
                // screen is rebuilt to show the account.
                if (afterSuccess != null) afterSuccess() else buildScreen()
            }
        }
        val google = Button(this).apply { text = "G     Continue with Google" }
        google.setOnClickListener {
            if (!firebase.isConfigured()) return@setOnClickListener status.setText(NOT_CONFIGURED)
            google.isEnabled = false
            google.setText(R.string.please_wait)
            // The button is disabled and shows please_wait before the coroutine starts, so a
            // second click cannot start another sign-in.
            scope.launch { performGoogleSignIn(BuildConfig.GOOGLE_WEB_CLIENT_ID, dialog, afterSuccess, google) }
        }
        val toggle = Button(this).apply { setText(R.string.auth_toggle_register) }
        toggle.setOnClickListener(
            AuthModeToggleClickListener(register, name, title, subtitle, this, submit, toggle, status)
        )
        val cancel = button(getString(R.string.cancel)) { dialog.dismiss() }
        dialog.setContentView(vertical(title, subtitle, name, email, password, status, submit, google, toggle, cancel))
        dialog.show()
    }

    /**
     * Signed-in users get an input and a Post button; signed-out readers get a prompt that leads
     * to the sign-in dialog.
     */
    fun showComments(track: Track) {
        val dialog = Dialog(this)
        val status = text("")
        val list = vertical()
        val root = vertical(
            text(track.title, 20f), text(getString(R.string.artist_game_line, track.artist, track.game)), status, list
        )
        if (firebase.account() != null) {
            val input = field(getString(R.string.write_comment))
            val post = Button(this).apply { setText(R.string.post_comment) }
            post.setOnClickListener(PostCommentClickListener(input, this, post, track, list, status))
            root.addView(input)
            root.addView(post)
        } else {
            root.addView(text(getString(R.string.sign_in_to_comment_prompt)))
            root.addView(button(getString(R.string.sign_in_to_comment)) {
                dialog.dismiss()
                // After signing in, the screen is rebuilt and this dialog is opened again for the
                // same track, now with the input.
                showAuthDialog { buildScreen(); showComments(track) }
            })
        }
        dialog.setContentView(ScrollView(this).apply { addView(root) })
        dialog.show()
        // Loads after the dialog is shown, so the loading text is visible while the request runs.
        loadComments(track, list, status)
    }

    /**
     * Clears and refills list, and it is also used to refresh after a post or an edit.
     */
    fun loadComments(track: Track, list: LinearLayout, status: TextView) {
        status.setText(R.string.loading_comments)
        status.visibility = View.VISIBLE
        list.removeAllViews()
        // On failure only the status line changes, to comments_load_error, and the list stays
        // empty.
        request(null, { firebase.comments(track) }, { status.setText(R.string.comments_load_error) }) { comments ->
            if (comments.isEmpty()) status.setText(R.string.no_comments) else status.visibility = View.GONE
            // Read once per load; signed out it is null.
            val uid = firebase.account()?.uid
            comments.forEachIndexed { position, comment ->
                val row = vertical(
                    text(comment.name), text(comment.text, 16f),
                    text(comment.createdAt.take(10) + if (comment.edited) " · edited" else "")
                )
                // Only the signed-in user's own comments get a More button; position is the
                // comment's index in this load.
                if (comment.uid == uid) row.addView(button("More", R.drawable.ic_more_vert,
                    CommentMenuClickListener(position, this, track, comment, list, status, row)))
                list.addView(row)
            }
        }
    }

    /**
     * Runs [work] on IO and hands its result to [done] on the main thread. [busy] shows
     * please_wait meanwhile; a failure goes to [failed] through friendlyFirebaseError.
     */
    fun <T> request(
        busy: TextView?,
        work: () -> T,
        failed: (String) -> Unit = ::toast,
        done: (T) -> Unit
    ) = scope.launch {
        // The label is saved before please_wait replaces it, so the finally block can put it back.
        val label = busy?.text
        busy?.isEnabled = false
        busy?.setText(R.string.please_wait)
        try {
            // work runs on an IO thread; done runs back on the main thread, because withContext
            // returns to the scope's dispatcher.
            done(withContext(Dispatchers.IO) { work() })
        } catch (error: Exception) {
            // Cancellation (the activity is gone) stops the coroutine, as in performGoogleSignIn.
            if (error is CancellationException) throw error
            // For example, the message "WEAK_PASSWORD : Password should be at least 6 characters"
            // reaches failed as "Weak password".
            failed(friendlyFirebaseError(error.message))
        } finally {
            // Runs on success, failure and cancellation alike, so the busy view is always enabled
            // again with its old text.
            busy?.isEnabled = true
            busy?.text = label
        }
    }

    /** Turns a service code such as "WEAK_PASSWORD : ..." or "Email not found" into a short sentence. */
    fun friendlyFirebaseError(message: String?): String {
        // substringBefore returns the whole message when " : " is absent, so "Email not found"
        // stays as it is.
        val code = message?.substringBefore(" : ")?.trim()
        // A null or empty message gets the generic sentence.
        if (code.isNullOrEmpty()) return "Something went wrong. Please try again."
        // Only codes made of capital letters and underscores are reworded; any other text, such as
        // "Request failed (503)", is returned as it is.
        if (!code.matches(Regex("[A-Z_]+"))) return code
        // "INVALID_PASSWORD" becomes "invalid password" and then "Invalid password".
        return code.replace('_', ' ').lowercase(Locale.ROOT).replaceFirstChar { it.uppercase(Locale.ROOT) }
    }

    fun toast(message: String) = Toast.makeText(this, message, Toast.LENGTH_LONG).show()

    private fun vertical(vararg children: View) = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        // The padding is in pixels, not dp.
        setPadding(32, 16, 32, 16)
        children.forEach { addView(it) }
    }

    private fun text(value: String, size: Float = 14f) = TextView(this).apply {
        text = value
        textSize = size
    }

    private fun button(label: String, icon: Int = 0, click: View.OnClickListener) = Button(this).apply {
        text = label
        // An icon of 0 draws no drawable, so plain buttons pass nothing.
        setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0)
        setOnClickListener(click)
    }

    private fun field(hint: String, type: Int = InputType.TYPE_CLASS_TEXT) = EditText(this).apply {
        this.hint = hint
        inputType = type
    }

    /**
     * When showDiscovery is true, position 0 is the playlists row and track i sits at position i +
     * 1; otherwise positions map straight to items.
     */
    inner class TrackAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        private var items: List<Track> = emptyList()
        private var showDiscovery = false

        fun submit(items: List<Track>, showDiscovery: Boolean) {
            // The diff is computed from the old items and flag and the new ones before the fields
            // are replaced, so it can compare both states.
            val diff = DiffUtil.calculateDiff(TrackSubmitDiffCallback(this.items, this.showDiscovery, items, showDiscovery))
            this.items = items
            this.showDiscovery = showDiscovery
            // Dispatched after the fields change, so the adapter already reports the new count
            // while RecyclerView applies the updates.
            diff.dispatchUpdatesTo(this)
        }

        fun notifyDiscovery() {
            // Redraws row 0 only while it is shown; with a playlist on screen nothing is redrawn.
            if (showDiscovery) notifyItemChanged(0)
        }

        /**
         * For example, 5 catalogue tracks plus the discovery row give 6 items, and a playlist of 2
         * tracks gives 2.
         */
        override fun getItemCount() = items.size + (if (showDiscovery) 1 else 0)

        /**
         * There is one view type: every row is an empty vertical layout, filled in
         * onBindViewHolder.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(
            vertical().apply { layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT) }
        ) {}

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val row = holder.itemView as LinearLayout
            // Holders are recycled, so the old row's views are removed before it is filled again.
            row.removeAllViews()
            if (showDiscovery && position == 0) {
                row.addView(text(getString(R.string.my_playlists), 20f))
                // Signed out, the row holds only the title and a sign-in button.
                if (firebase.account() == null) {
                    row.addView(button(getString(R.string.sign_in)) { showAuthDialog(null) })
                    return
                }
                // Null playlists show please_wait instead; an empty list leaves only the title.
                playlists?.forEachIndexed { index, playlist ->
                    row.addView(button(
                        playlist.name + " · " + getString(R.string.song_count, playlist.tracks.size), R.drawable.ic_library_music,
                        OpenPlaylistClickListener(this@MainActivity, playlist.name, playlist.tracks, playlist.id, index)
                    ))
                } ?: row.addView(text(getString(R.string.please_wait)))
                return
            }
            // With the discovery row shown, position 3 reads items[2].
            val track = items[position - (if (showDiscovery) 1 else 0)]
            row.addView(text(track.title, 18f))
            row.addView(text(getString(R.string.artist_game_line, track.artist, track.game)))
            // The Add button passes itself to addToPlaylist as the busy view, so it is disabled
            // while the request runs.
            val add = button("Add", R.drawable.ic_playlist_add) { addToPlaylist(track, it as TextView) }
            val comments = button("Comments", R.drawable.ic_comment) { showComments(track) }
            row.addView(LinearLayout(this@MainActivity).apply { addView(add); addView(comments) })
        }
    }

    companion object {
        const val NOT_CONFIGURED = "Sign-in is not set up in this build."

        fun postComment(input: EditText, activity: MainActivity, post: TextView, track: Track, list: LinearLayout, status: TextView, view: View) {
            val text = input.text.toString().trim()
            // Empty or blank input sends no request.
            if (text.isEmpty()) return
            activity.request(post, { activity.firebase.addComment(track, text) }) {
                // The input is cleared only after a successful post, then the whole list is
                // fetched again.
                input.setText("")
                activity.loadComments(track, list, status)
            }
        }

        /** Switches the auth dialog between sign-in and register; [register] holds the mode. */
        fun toggleAuthMode(
            register: Ref.BooleanRef, name: EditText, title: TextView, subtitle: TextView, activity: MainActivity,
            submit: TextView, toggle: TextView, status: TextView, view: View
        ) {
            // Each click flips the mode, so clicks alternate between register and sign-in.
            register.element = !register.element
            val on = register.element
            name.visibility = if (on) View.VISIBLE else View.GONE
            title.setText(if (on) R.string.create_your_account else R.string.welcome_back)
            subtitle.setText(if (on) R.string.auth_subtitle_register else R.string.auth_subtitle_sign_in)
            submit.setText(if (on) R.string.create_account else R.string.sign_in)
            toggle.setText(if (on) R.string.auth_toggle_sign_in else R.string.auth_toggle_register)
            // Clears any error left from the other mode.
            status.text = ""
        }

        fun openPlaylist(activity: MainActivity, name: String, files: List<*>, id: String, index: Int, view: View) {
            // Keeps the playlist's order and maps each file to the first catalogue track with that
            // file; files with no match in the catalogue are dropped.
            activity.showTracks(files.mapNotNull { file -> activity.catalogue.find { it.file == file } }, name)
        }

        fun saveCommentEdit(
            input: EditText, save: TextView, activity: MainActivity, track: Track, comment: NativeComment,
            dialog: Dialog, reload: Function0<*>, view: View
        ) {
            // The edited text is trimmed and read when Save is clicked.
            activity.request(save, { activity.firebase.editComment(track, comment, input.text.toString().trim()) }) {
                dialog.dismiss()
                // reload fetches the whole list again, so the edited row shows its new text and
                // the edited mark.
                reload()
            }
        }

        /** Offers Edit and Delete for one's own comment. */
        fun showCommentMenu(
            position: Int, activity: MainActivity, track: Track, comment: NativeComment, list: LinearLayout,
            status: TextView, itemView: View, view: View
        ) {
            // Item 0 is Edit; any other item deletes.
            AlertDialog.Builder(activity).setItems(arrayOf("Edit", "Delete")) { _, which ->
                if (which == 0) {
                    val dialog = Dialog(activity)
                    // The edit field starts out holding the comment's current text.
                    val input = activity.field(activity.getString(R.string.write_comment)).apply { setText(comment.text) }
                    val save = Button(activity).apply { setText(R.string.save_changes) }
                    save.setOnClickListener(SaveCommentEditClickListener(input, save, activity, track, comment, dialog) {
                        activity.loadComments(track, list, status)
                    })
                    dialog.setContentView(activity.vertical(input, save))
                    dialog.show()
                } else activity.request(null, { activity.firebase.deleteComment(track, comment) }) {
                    // Deleting removes just this row, with no reload of the list.
                    list.removeView(itemView)
                    // When the last row is gone, the status line shows no_comments again.
                    if (list.childCount == 0) {
                        status.setText(R.string.no_comments)
                        status.visibility = View.VISIBLE
                    }
                }
            }.show()
        }
    }
}
