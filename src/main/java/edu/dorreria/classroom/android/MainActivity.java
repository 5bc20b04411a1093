/*
 * Runs the Android client's single activity. It rebuilds the whole view tree in render() for the
 * current Page, holds the signed-in ApiClient, and hands the classroom, interaction, report and
 * groups pages to TeachingScreen through a Host callback object. Foreground network work goes
 * through execute(): it marks the activity busy, disables the buttons, text fields and spinners
 * under root, runs the call on a one-thread worker, then restores the controls on the UI thread
 * before calling the success or failure handler. Background refreshes use a separate one-thread
 * reader that keeps only the newest waiting request, and notification polling runs on the
 * main-thread Handler every five seconds while foreground is true. Many callbacks capture the
 * client they started with and drop their result when the current client differs, and clearLogin()
 * tears down session state before returning to the login page.
 */
package edu.dorreria.classroom.android;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.core.view.ViewCompat;
import androidx.core.widget.NestedScrollView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.android.material.switchmaterial.SwitchMaterial;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The classroom client's native shell. */
public class MainActivity extends Activity {
	/**
	 * Opened by openFilingRecord through an ACTION_VIEW intent; when no activity can handle it,
	 * only an error notice is shown.
	 */
	private static final String FILING_LOOKUP_URL = "https://beian.miit.gov.cn/";
	/**
	 * newPasswordError lowercases the candidate before the lookup, so "Password123" is rejected
	 * just like "password123".
	 */
	private static final Set<String> COMMON_PASSWORDS = Set.of(
			"password", "password123", "12345678", "123456789", "qwerty123", "admin123", "abcdefgh");
	/**
	 * Request codes for startActivityForResult. onActivityResult acts only on these two, and only
	 * after the updater has declined the code.
	 */
	private static final int PICK_MEDIA = 1;
	private static final int TAKE_PHOTO = 2;

	/**
	 * Current session, or null when signed out or in preview. Callbacks capture this value at
	 * start and compare it with the field later, so a reply that arrives after a sign-out or a new
	 * login is dropped.
	 */
	private ApiClient client;
	private SavedLogin savedLogin;
	/**
	 * Persists the chosen group and lesson per server origin and username; selectionChanged writes
	 * it and restoreClassroomSelection reads it back after a login.
	 */
	private ClassroomSelection savedSelection;
	private ApiClient notificationFeedbackClient;
	/**
	 * Three states: true while waiting for notifications to switch on, false while waiting for
	 * them to switch off, null when no result is awaited. notificationStateChanged reports the
	 * outcome and resets it to null.
	 */
	private Boolean notificationFeedbackOpening;
	/**
	 * Null when the endpoint is preview-only, so each use is guarded by a null check.
	 */
	private AppUpdater updater;
	private String server = "";
	private Page page = Page.LOGIN;
	/**
	 * Page that SETTINGS returns to, recorded by openSettings before navigating there.
	 */
	private Page settingsOrigin = Page.LOGIN;
	/**
	 * Both root and content are replaced on each render(), so views stored from an earlier render
	 * are detached afterwards.
	 */
	private LinearLayout root;
	private LinearLayout content;
	private SwipeRefreshLayout refreshLayout;
	private ScrollView scroller;
	private ServiceEndpoint serviceEndpoint;
	private LinearProgressIndicator busyBar;
	private Button cancelButton;
	/**
	 * Set only by upload(), just before execute(), so that showCancelButton finds it. It is
	 * cleared when the button is pressed and again by hideCancelButton when the operation ends.
	 */
	private Runnable cancelAction;
	/**
	 * Page, scroll scope and readiness of the last render; render() compares them with the next
	 * page to decide whether to save the scroll offset and move focus.
	 */
	private Page renderedPage;
	private String renderedScrollScope;
	private boolean renderedScrollableContent;
	/**
	 * True from the moment render() queues a scroll restoration until it runs; while true,
	 * render() does not save scrollY, which would still be 0 in the new view.
	 */
	private boolean restoringScroll;
	private UiKit ui;
	private TextView status;
	private boolean preview;
	private boolean teacher;
	private String username = "";
	private String teacherInvitation = "";
	/**
	 * -1 means no lesson is chosen for analysis; upload and loadAnalysisTasks refuse to run in
	 * that case.
	 */
	private long analysisLessonId = -1L;
	private String analysisLessonName = "";
	/**
	 * Media picked or photographed for upload; it is cleared when an upload succeeds, when a new
	 * lesson is opened for analysis and on sign-out.
	 */
	private Uri selected;
	private Uri cameraOutput;
	/**
	 * Fresh UUID for each new media selection. It is passed to client.upload and stays the same
	 * when the same selection is uploaded again after a cancel or a failure.
	 */
	private String requestKey;
	private String taskSummary = "尚未提交分析任务";
	private JSONArray analysisTasks = new JSONArray();
	/**
	 * False while the task list is being fetched; capture() shows a loading line instead of the
	 * list until it turns true.
	 */
	private boolean analysisTasksLoaded;
	private String analysisTasksError = "";
	private TeachingScreen teaching;
	/**
	 * True while execute() has work running. navigate, goBack and the button wrapper ignore input
	 * during that time, and the notification and update prompts hold back.
	 */
	private boolean busy;
	private boolean foreground;
	/**
	 * True while a notification fetch is running on notificationWorker, so a poll tick does not
	 * start a second fetch. It is reset on the UI thread when the fetch ends, even after a
	 * failure.
	 */
	private boolean notificationRead;
	/**
	 * Set by the upload cancel action; execute's failure path checks it to show a cancel notice
	 * instead of the error, then clears it.
	 */
	private volatile boolean uploadCancelled;
	private AlertDialog incomingDialog;
	/**
	 * Lesson opened by the alert's positive button. It is kept in a field so that an alert updated
	 * in place opens the newest lesson.
	 */
	private long incomingLessonId = -1L;
	/**
	 * Keyed by view identity. disableControls records each control's enabled state and alpha here,
	 * and restoreControls puts them back and empties the map.
	 */
	private final IdentityHashMap<View, ControlState> controlStates = new IdentityHashMap<>();
	/**
	 * Insertion-ordered, so render() can evict the oldest scope once 24 are stored.
	 */
	private final Map<String, Integer> scrollPositions = new LinkedHashMap<>();
	/**
	 * Main-thread handler shared by the notification poll, the username and current-password
	 * checks, and the timer that hides notices; onDestroy clears all of them at once.
	 */
	private final Handler notificationHandler = new Handler(Looper.getMainLooper());
	/**
	 * Single background thread for notification fetches and username availability checks, kept
	 * apart from the busy-gated worker so these never disable the page.
	 */
	private final ExecutorService notificationWorker = Executors.newSingleThreadExecutor();
	/** Foreground commands run one at a time; at most two may wait. */
	private final ThreadPoolExecutor worker = new ThreadPoolExecutor(
			1, 1, 0L, TimeUnit.SECONDS, new ArrayBlockingQueue<>(2));
	/**
	 * Background page refreshes. Only one may wait here; DiscardOldest keeps the newest request
	 * instead of letting refreshes pile up.
	 */
	private final ThreadPoolExecutor pageReader = new ThreadPoolExecutor(
			1, 1, 0L, TimeUnit.SECONDS,
			new ArrayBlockingQueue<>(1), new ThreadPoolExecutor.DiscardOldestPolicy());
	/**
	 * A single Runnable instance, so that removeStateObserver receives the same object that
	 * observeState registered.
	 */
	private final Runnable notificationStateChanged = this::notificationStateChanged;
	/**
	 * Pending auto-hide for the current top notice; it is cancelled whenever a new notice is shown
	 * or the page is rebuilt.
	 */
	private Runnable hideNotice;
	/** Polls for classroom notifications every five seconds while the activity is in the foreground. */
	private final Runnable notificationPoll = new Runnable() {
		@Override
		public void run() {
			// Returning without reposting ends the polling chain; checkClassroomMessages starts a
			// new one after a resume.
			if (!foreground) return;
			// Polling is skipped while a temporary password must be changed, in preview, and while
			// an earlier fetch is still running.
			if (client != null && !client.passwordChangeRequired()
					&& !preview && !notificationRead) {
				ApiClient activeClient = client;
				// Set before the fetch is queued, so the next tick five seconds later sees it if
				// the fetch is slow.
				notificationRead = true;
				notificationWorker.execute(() -> {
					try {
						NotificationBatch notificationBatch = activeClient.notifications();
						// A null batch means there is nothing to deliver, and no UI work is
						// queued.
						if (notificationBatch != null) runOnUiThread(() -> {
							boolean delivered = false;
							// The finally block always reports the outcome to the client, even if
							// showing the alert throws; delivered stays false unless
							// incomingNotifications returned true.
							try { delivered = incomingNotifications(activeClient, notificationBatch); }
							finally { activeClient.completeNotifications(notificationBatch, delivered); }
						});
					} catch (IOException | JSONException ignored) {
					} finally {
						// Posted to the UI thread so the flag changes on the same thread that
						// reads it in run().
						runOnUiThread(() -> notificationRead = false);
					}
				});
			}
			// The tick is rescheduled whether or not a fetch started, so a busy or preview state
			// only delays delivery.
			notificationHandler.postDelayed(this, 5000L);
		}
	};

	/**
	 * Registers for notification-service state, refreshes the profile toggle, routes service
	 * alerts to this activity, and restarts polling; a teaching page also refreshes its data
	 * unless an operation is running.
	 */
	@Override protected void onResume() {
		super.onResume();
		foreground = true;
		ClassroomNotifications.observeState(notificationStateChanged);
		refreshNotificationControl();
		// While set, the notification service hands its batches here; completion receives whether
		// an alert was actually shown.
		ClassroomNotifications.foregroundAlert = (sourceClient, notificationBatch, completion) -> runOnUiThread(() -> {
			boolean delivered = false;
			try { delivered = incomingNotifications(sourceClient, notificationBatch); }
			finally { completion.accept(delivered); }
		});
		checkClassroomMessages();
		if (!busy && List.of(Page.CLASSROOM, Page.INTERACTION, Page.REPORT).contains(page)) {
			teaching.refreshAfterResume();
		}
		if (updater != null) updater.resumed();
	}

	/**
	 * The updater is told about regained focus, which the update prompt's gate also requires
	 * through hasWindowFocus().
	 */
	@Override public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus && updater != null) updater.focused();
	}

	/**
	 * Removing before posting keeps exactly one poll chain alive and runs the first tick
	 * immediately.
	 */
	private void checkClassroomMessages() {
		if (!foreground) return;
		notificationHandler.removeCallbacks(notificationPoll);
		notificationHandler.post(notificationPoll);
	}

	/**
	 * Reverses onResume: queued page refreshes are dropped, the state observer and alert route are
	 * removed, and polling stops.
	 */
	@Override protected void onPause() {
		foreground = false;
		pageReader.getQueue().clear();
		if (updater != null) updater.paused();
		ClassroomNotifications.removeStateObserver(notificationStateChanged);
		ClassroomNotifications.foregroundAlert = null;
		notificationHandler.removeCallbacks(notificationPoll);
		super.onPause();
	}

	/**
	 * Returns false when the alert cannot be shown now, so the caller reports the batch as not
	 * delivered. Only the first notice is shown; a batch of 4 adds a line saying 3 more messages
	 * arrived.
	 */
	private boolean incomingNotifications(ApiClient sourceClient, NotificationBatch batch) {
		if (!foreground || client != sourceClient || preview || busy || notificationOfferShowing
				|| isDestroyed() || isFinishing()) return false;
		// An empty batch counts as delivered because there is nothing to show.
		if (batch.items().isEmpty()) return true;
		NotificationBatch.Notice message = batch.items().get(0);
		String title = "REQUEST".equals(message.kind()) ? "收到学生请求" : "收到教师回应";
		String text = message.title() + " · " + message.classroom() + "\n"
				+ ClassroomNotifications.noticeText(message.code())
				+ (batch.items().size() > 1 ? "\n另有 " + (batch.items().size() - 1) + " 条新消息" : "");
		return incomingAlert(title, text, message.lessonId());
	}

	/**
	 * Reuses an open alert by replacing its title and text. Otherwise it builds a new dialog and
	 * returns whether the dialog is showing.
	 */
	private boolean incomingAlert(String title, String text, long lessonId) {
		if (!foreground || client == null || isDestroyed() || isFinishing()) return false;
		incomingLessonId = lessonId;
		if (incomingDialog != null && incomingDialog.isShowing()) {
			/* Update an alert that is already open instead of stacking another one. */
			incomingDialog.setTitle(title);
			incomingDialog.setMessage(text);
			return true;
		}
		incomingDialog = new MaterialAlertDialogBuilder(this)
				.setTitle(title)
				.setMessage(text)
				.setNegativeButton("稍后查看", null)
				.setPositiveButton("查看互动", (dialog, which) -> teaching.openInteraction(incomingLessonId))
				.show();
		return incomingDialog.isShowing();
	}

	/**
	 * True while the notification offer dialog is open; incomingNotifications and the update gate
	 * both hold back while it is set.
	 */
	private boolean notificationOfferShowing;

	/**
	 * Asks before starting notifications for the current client. On Android 13 and later, a
	 * missing POST_NOTIFICATIONS permission is requested first, and the service starts from
	 * onRequestPermissionsResult.
	 */
	private void offerNotifications() {
		ApiClient offeredClient = client;
		if (offeredClient == null || preview) return;
		notificationOfferShowing = true;
		new MaterialAlertDialogBuilder(this)
				.setTitle("是否开启课堂通知？")
				.setMessage(teacher ? "切到其他应用时，也能收到学生请求提醒。"
						: "切到其他应用时，也能收到教师回应提醒。")
				.setCancelable(false)
				.setNegativeButton("暂不开启", null)
				.setPositiveButton("开启通知", (dialog, which) -> {
					// The dialog can outlive a sign-out or a switch into preview, so the captured
					// client must still be current.
					if (client != offeredClient || preview || isDestroyed() || isFinishing()) return;
					if (Build.VERSION.SDK_INT >= 33 && checkSelfPermission(
							android.Manifest.permission.POST_NOTIFICATIONS)
							!= PackageManager.PERMISSION_GRANTED) {
						// Remembered so that the permission result starts notifications for the
						// same session that was offered them; request code 71 is the one checked
						// in onRequestPermissionsResult.
						notificationPermissionClient = offeredClient;
						requestPermissions(
								new String[]{android.Manifest.permission.POST_NOTIFICATIONS},
								71);
						return;
					}
					startClassroomNotifications(offeredClient);
				})
				.show()
				.setOnDismissListener(dialog -> {
					notificationOfferShowing = false;
					checkClassroomMessages();
				});
	}

	/**
	 * Records the expected outcome (opening) before starting the service, so
	 * notificationStateChanged can announce success or the stop reason. If start throws, the
	 * expectation is dropped and an in-app notice is shown instead.
	 */
	private void startClassroomNotifications(ApiClient allowedClient) {
		if (client != allowedClient || allowedClient == null || preview || isDestroyed() || isFinishing()) return;
		notificationFeedbackClient = allowedClient;
		notificationFeedbackOpening = true;
		try { ClassroomNotifications.start(this, allowedClient); }
		catch (RuntimeException e) {
			notificationFeedbackOpening = null;
			message("系统暂不允许后台通知，应用内仍可查看消息。", true);
		}
	}

	/**
	 * Client waiting on the notification permission prompt; cleared on each result and on
	 * sign-out, so a late result cannot start notifications for another session.
	 */
	private ApiClient notificationPermissionClient;

	/**
	 * Confirmation before stopping; on confirm it records an expected outcome of false so that
	 * notificationStateChanged announces when the service has stopped.
	 */
	private void confirmStopNotifications() {
		ApiClient stoppedClient = client;
		if (stoppedClient == null || preview) return;
		new MaterialAlertDialogBuilder(this)
				.setTitle("确认关闭课堂通知？")
				.setMessage(teacher ? "关闭后，在观课内仍可收到学生请求提醒。"
						: "关闭后，在观课内仍可收到教师回应提醒。")
				.setCancelable(false)
				.setNegativeButton("取消", null)
				.setPositiveButton("确认", (dialog, which) -> {
					// Nothing is done if the session changed or notifications already stopped
					// while the dialog was open.
					if (client != stoppedClient || !ClassroomNotifications.active(stoppedClient)
							|| isDestroyed() || isFinishing()) return;
					notificationFeedbackClient = stoppedClient;
					notificationFeedbackOpening = false;
					ClassroomNotifications.stop(this);
				})
				.show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Request code 71 is the one passed by offerNotifications.
		if (requestCode != 71) return;
		ApiClient allowedClient = notificationPermissionClient;
		// Cleared before use, so each permission prompt starts notifications at most once; a
		// denial or an empty result array leaves them off.
		notificationPermissionClient = null;
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			startClassroomNotifications(allowedClient);
		}
	}

	/**
	 * Builds the teaching layer and its Host, resolves the server endpoint, reuses a live
	 * notification session when its origin can be restored, renders the first page, then handles a
	 * launch notification or falls back to restoring a saved login.
	 */
	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ui = new UiKit(this);
		/* Classroom state belongs to the teaching layer; the activity only owns its transport and exits. */
		teaching = new TeachingScreen(this, ui, new TeachingScreen.Host() {
			// Runs through execute(), so it blocks the page while running; a null body is
			// forwarded as a null payload.
			@Override public void request(String path, JSONObject body, Consumer<String> onSuccess) {
				ApiClient activeClient = client;
				if (activeClient != null) execute(() -> activeClient.json(
						path, body == null ? null : body.toString()), onSuccess);
			}

			// Same as request but without a body; failures go to onFailure instead of the shared
			// error notice.
			@Override
			public void optionalRequest(String path, Consumer<String> onSuccess,
			                            Consumer<String> onFailure) {
				ApiClient activeClient = client;
				if (activeClient != null) execute(() -> activeClient.json(path, null),
						onSuccess, onFailure);
			}

			/**
			 * @param onSuccess receives the response on the UI thread, but only while the activity is
			 *                  in the foreground, not busy, not destroyed and the client is unchanged.
			 */
			@Override public void refreshInBackground(String path, Consumer<String> onSuccess,
			                                          Consumer<IOException> onFailure) {
				ApiClient activeClient = client;
				// Background refreshes are skipped when paused or signed out; they never mark the
				// activity busy.
				if (!foreground || activeClient == null) return;
				pageReader.execute(() -> {
					try {
						String response = activeClient.json(path, null);
						runOnUiThread(() -> {
							// The result is applied only if nothing changed meanwhile; a response
							// arriving during a foreground operation or after a session switch is
							// discarded.
							if (foreground && !busy && !isDestroyed() && activeClient == client) {
								onSuccess.accept(response);
							}
						});
					} catch (IOException failure) {
						runOnUiThread(() -> {
							if (!foreground || busy || isDestroyed() || activeClient != client) return;
							// A 401 from a background refresh signs out just as it does in
							// execute(); other failures go to the caller's handler.
							if (failure instanceof ApiClient.HttpFailure response
									&& response.status == 401) {
								clearLogin();
								MainActivity.this.message("登录已失效，请重新登录。", true);
							} else {
								onFailure.accept(failure);
							}
						});
					}
				});
			}

			@Override public void redraw() { redrawTeachingPages(); }

			@Override public void selectionChanged(String groupId, long lessonId) {
				ApiClient activeClient = client;
				// Preview selections are never stored, so sample data cannot overwrite a real
				// account's saved lesson.
				if (activeClient != null && !preview) {
					savedSelection.save(activeClient.origin(), activeClient.username(),
							groupId, lessonId);
				}
			}

			@Override public void message(String text) { MainActivity.this.message(text, false); }
			@Override public void capture(long lessonId, String lessonName) { openAnalysis(lessonId, lessonName); }

			// Writes the CSV into the cache capture directory, which clearCaptureDir empties on
			// sign-out, and shares it through a FileProvider URI. A failure to create the
			// directory or the file goes to execute's failure path.
			@Override public void export(String fileName, String csv) {
				execute(() -> {
					File directory = new File(getCacheDir(), "capture");
					if (!directory.isDirectory() && !directory.mkdirs()) {
						throw new IOException("无法创建导出目录");
					}
					File output = new File(directory, fileName);
					Files.write(output.toPath(), csv.getBytes(StandardCharsets.UTF_8));
					// The authority is the package name plus ".files"; getUriForFile throws
					// IllegalArgumentException when no matching provider path exists, and execute
					// reports that as a failure.
					return FileProvider.getUriForFile(MainActivity.this,
							getPackageName() + ".files", output);
				}, uri -> {
					Intent send = new Intent(Intent.ACTION_SEND)
							.setType("text/csv")
							.putExtra(Intent.EXTRA_STREAM, uri)
							.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					try {
						startActivity(Intent.createChooser(send, "保存或分享课堂报告"));
					} catch (ActivityNotFoundException e) {
						message("没有可用的分享应用。");
					}
				});
			}

			@Override public void open(String target) {
				if ("profile".equals(target)) {
					navigate(Page.PROFILE);
					return;
				}
				// Any target other than "profile" or "interaction" opens the classroom root.
				String root = "interaction".equals(target) ? "interaction" : "classroom";
				teaching.selectRoot(root);
				navigate("interaction".equals(target) ? Page.INTERACTION : Page.CLASSROOM);
			}
		});
		// Assigns serviceEndpoint and server in one expression; a server address saved by
		// saveServer is read back here from the activity preferences.
		server = (serviceEndpoint = new ServiceEndpoint(false, false,
				"https://classroom.example", getPreferences(MODE_PRIVATE).getString("server", null)))
				.origin();
		// The supplier decides whether an update prompt may appear now: only with window focus, no
		// running operation, no open offer or alert, and only on the login, profile or classroom
		// page.
		if (!serviceEndpoint.previewOnly()) updater = new AppUpdater(this, server, () -> {
			/* Offer an update only when nothing else is in the way. */
			if (!hasWindowFocus() || busy || notificationOfferShowing
					|| (incomingDialog != null && incomingDialog.isShowing())) return false;
			return List.of(Page.LOGIN, Page.PROFILE, Page.CLASSROOM)
					.contains(page);
		});
		savedLogin = new SavedLogin(this);
		savedSelection = new ClassroomSelection(this);
		// A running notification service may still hold a session from an earlier activity
		// instance; it is adopted only when its origin can be restored, otherwise the service is
		// stopped.
		ApiClient notificationClient = ClassroomNotifications.currentSession();
		/* Reuse the session of a running notification service, or stop a service that cannot be reused. */
		if (notificationClient != null && serviceEndpoint.canRestoreSession(
				notificationClient.origin())) {
			client = notificationClient;
			username = client.username();
			teacher = "TEACHER".equals(client.role());
			restoreClassroomSelection();
			page = Page.CLASSROOM;
		} else if (notificationClient != null) {
			ClassroomNotifications.stop(this);
		}
		// From Android 13 the back callback is registered with the dispatcher; older versions
		// reach goBack through onBackPressed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
					OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::goBack);
		}
		render();
		// The launch intent is handled after the first render; the teaching layer reloads only
		// when no notification interaction was opened.
		if (!openNotification(getIntent()) && client != null) teaching.reload();
		// A saved login is tried only when no notification session was adopted.
		if (client == null && !serviceEndpoint.previewOnly() && savedLogin.exists()) restoreLogin();
	}

	/**
	 * Loads and validates the saved session on the worker thread. Returning null leaves the user
	 * on the login page; a wrong origin, a role other than student or teacher, or a 401 or 403
	 * also deletes the saved login.
	 */
	private void restoreLogin() {
		execute(() -> {
			SavedLogin.Session session = savedLogin.load();
			if (session == null) return null;
			if (!serviceEndpoint.canRestoreSession(session.origin())) {
				savedLogin.clear();
				return null;
			}
			try {
				ApiClient saved = ApiClient.restore(session);
				/* Only student and teacher accounts may use the Android app. */
				if (!List.of("STUDENT", "TEACHER").contains(saved.role())) {
					savedLogin.clear();
					return null;
				}
				return new LoginResult(saved, saved.role(), "");
			} catch (ApiClient.HttpFailure error) {
				/* Expiry or a disabled account must not leave a stale saved login behind. */
				if (error.status == 401 || error.status == 403) savedLogin.clear();
				else throw error;
				return null;
			}
		}, saved -> {
			if (saved != null) finishLogin(saved, false);
		});
	}

	/**
	 * Installs a logged-in client, restores its saved selection and opens either the password page
	 * or the classroom. The teaching reload and the notification offer run only when no password
	 * change is required; restoreLogin passes false, so only an interactive login offers
	 * notifications.
	 */
	private void finishLogin(LoginResult result, boolean offerNotifications) {
		client = result.client();
		client.rememberNotifications(getSharedPreferences(
				"classroom_messages", MODE_PRIVATE));
		username = client.username();
		teacher = "TEACHER".equals(result.role());
		preview = false;
		restoreClassroomSelection();
		navigate(client.passwordChangeRequired() ? Page.PASSWORD : Page.CLASSROOM);
		if (!client.passwordChangeRequired()) {
			teaching.reload();
			if (offerNotifications) offerNotifications();
		}
		if (!result.notice().isEmpty()) message(result.notice(), true);
	}

	/**
	 * Needs a non-null client, because the selection is looked up by its origin and username.
	 */
	private void restoreClassroomSelection() {
		ClassroomSelection.Selection selection = savedSelection.load(client.origin(), client.username());
		teaching.restoreSelection(selection.groupId(), selection.lessonId());
	}

	@Override protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replacing the stored intent keeps getIntent() in step with the newest notification tap.
		setIntent(intent);
		openNotification(intent);
	}

	/**
	 * Returns true only when it opened an interaction. The extras are removed first, so the same
	 * intent cannot reopen the lesson later, and the session id in the intent must match the
	 * current client's notification session.
	 */
	private boolean openNotification(Intent intent) {
		if (intent == null || !intent.hasExtra("interactionLesson")) return false;
		long lessonId = intent.getLongExtra("interactionLesson", -1L);
		String notificationClient = intent.getStringExtra("interactionSession");
		intent.removeExtra("interactionLesson");
		intent.removeExtra("interactionSession");
		if (lessonId < 0 || client == null
				|| !client.notificationSession().equals(notificationClient)) return false;
		teaching.openInteraction(lessonId);
		return true;
	}

	@Override public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// A full rebuild recomputes the content padding from the new screenWidthDp.
		render();
	}

	/**
	 * Preview counts as signed in for navigation and media results.
	 */
	private boolean signedIn() { return client != null || preview; }
	private String roleName() { return teacher ? "教师" : "学生"; }

	/**
	 * Ignored while busy. Any destination except PASSWORD is redirected to PASSWORD while the
	 * client still has a temporary password.
	 */
	private void navigate(Page destination) {
		if (busy) return;
		if (client != null && client.passwordChangeRequired() && destination != Page.PASSWORD) {
			/* A temporary password may open only the password-change page. */
			destination = Page.PASSWORD;
		}
		/* Hide the software keyboard before leaving the current page. */
		View focusedInput = getCurrentFocus();
		if (focusedInput != null) {
			((InputMethodManager) getSystemService(
					INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
					focusedInput.getWindowToken(), 0);
		}
		page = destination;
		render();
		// Entering a teaching page polls for notifications at once instead of waiting for the next
		// tick.
		if (destination == Page.CLASSROOM || destination == Page.INTERACTION
				|| destination == Page.REPORT) checkClassroomMessages();
	}

	void redrawTeachingPages() {
		if (List.of(Page.CLASSROOM, Page.INTERACTION, Page.REPORT, Page.GROUPS).contains(page)) render();
	}

	/**
	 * Rebuilds the whole window: it saves the outgoing scroll offset, creates root, the notice
	 * line, the refreshable scroller with content and the progress bar, fills content for the
	 * current page, restores the scroll offset, adds navigation, and re-applies the busy state.
	 */
	private void render() {
		// Cleared because profile() is the only builder that sets it again; other pages leave it
		// null so refreshNotificationControl does nothing.
		notificationControl = null;
		// The old status view is about to be discarded, so its pending hide is cancelled.
		if (hideNotice != null) notificationHandler.removeCallbacks(hideNotice);
		// The offset is saved only for content that was ready and whose restoration has already
		// run; otherwise it would record a placeholder or a 0 that was never scrolled.
		if (renderedScrollableContent && !restoringScroll && renderedScrollScope != null && scroller != null) {
			/* Remember scroll positions without retaining an ever-growing history. */
			if (scrollPositions.size() >= 24 && !scrollPositions.containsKey(renderedScrollScope)) {
				// With 24 scopes stored and a new scope arriving, the first-inserted key is
				// removed; an existing scope is simply updated in place.
				scrollPositions.remove(scrollPositions.keySet().iterator().next());
			}
			scrollPositions.put(renderedScrollScope, scroller.getScrollY());
		}
		Page previousPage = renderedPage;
		String previousScrollScope = renderedScrollScope;
		renderedPage = page;
		root = ui.column();
		root.setBackgroundColor(UiKit.CANVAS);
		/* Keep content clear of the system bars and the IME. */
		root.setOnApplyWindowInsetsListener((view, insets) -> {
			// Applies the system-window insets as padding on root and consumes them, so the bars
			// and keyboard do not cover content.
			view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
					insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
			return insets.consumeSystemWindowInsets();
		});
		setContentView(root);
		/* The window may already have dispatched its insets while this hierarchy was under construction. */
		root.requestApplyInsets();
		/* Top notice line, hidden until a message is shown. */
		status = ui.text(root, "", 14, UiKit.BLUE, false);
		status.setTag("top-notice");
		status.setPadding(ui.dp(20), ui.dp(10), ui.dp(20), ui.dp(10));
		status.setGravity(Gravity.CENTER);
		status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
		status.setVisibility(View.GONE);
		scroller = new ScrollView(this);
		ScrollView scrollView = scroller;
		scrollView.setFillViewport(true);
		content = ui.column();
		/* Center the reading column on wide screens while retaining the 20dp handset baseline. */
		int horizontalPadding = Math.max(20,
				(getResources().getConfiguration().screenWidthDp - 560) / 2);
		content.setPadding(ui.dp(horizontalPadding), ui.dp(16), ui.dp(horizontalPadding), ui.dp(16));
		scrollView.addView(content);
		/* Pull-to-refresh, enabled only on pages that have data to reload. */
		refreshLayout = new SwipeRefreshLayout(this);
		refreshLayout.setTag("page-refresh");
		refreshLayout.setColorSchemeColors(UiKit.BLUE);
		refreshLayout.addView(scrollView);
		// The refresh gesture starts only when the scroller is already at the top.
		refreshLayout.setOnChildScrollUpCallback((parent, child) -> scrollView.canScrollVertically(-1));
		refreshLayout.setEnabled(refreshablePage() && !busy && !preview);
		refreshLayout.setOnRefreshListener(this::refreshCurrentPage);
		if (refreshablePage() && !preview) {
			/* A named action gives screen-reader users the same reload capability as the gesture. */
			ViewCompat.addAccessibilityAction(refreshLayout, "刷新数据", (view, arguments) -> {
				if (busy) return false;
				refreshCurrentPage();
				return true;
			});
		}
		root.addView(refreshLayout, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		/* Indeterminate progress for long-running work. */
		busyBar = new LinearProgressIndicator(this);
		busyBar.setIndeterminate(true);
		busyBar.setTrackThickness(ui.dp(3));
		busyBar.setVisibility(View.GONE);
		root.addView(busyBar, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		if (preview) ui.text(content, "预览 · 示例数据", 12, UiKit.BLUE, false);
		// Each page builder appends to content; the teaching pages pass the current role, preview
		// flag and username.
		switch (page) {
			case LOGIN, REGISTER -> authentication();
			case INVITATION -> teacherInvitation();
			case SETTINGS -> settings();
			case CLASSROOM -> classroom();
			case CAPTURE -> capture();
			case PROFILE -> profile();
			case PASSWORD -> passwordScreen();
			case CLOSURE -> closureScreen();
			case REPORT -> teaching.show(content, "report", teacher, preview, username);
			case INTERACTION -> teaching.show(content, "interaction", teacher, preview, username);
			case GROUPS -> teaching.show(content, "groups", teacher, preview, username);
		}
		/* Teaching pages keep a separate scroll position for each of their views. */
		boolean teachingPage = List.of(Page.CLASSROOM, Page.INTERACTION,
				Page.REPORT, Page.GROUPS).contains(page);
		// Teaching pages key the scroll offset by page and the teaching layer's own scope, for
		// example CLASSROOM plus the currently open view.
		String nextScrollScope = teachingPage ? page.name() + ":" + teaching.scrollScope() : page.name();
		renderedScrollScope = nextScrollScope;
		// While teaching content is not ready, nothing is saved and the scroll restores to 0.
		renderedScrollableContent = !teachingPage || teaching.contentReady();
		// Focus moves to the content column only when the page or scope changed, so redraws of the
		// same view keep the user's input focus.
		if (previousPage != page || !nextScrollScope.equals(previousScrollScope)) {
			/* Avoid entering a new page with a stale keyboard target retained. */
			content.setFocusableInTouchMode(true);
			content.requestFocus();
		}
		// Restored after layout through post; the check on scroller skips the restore if a newer
		// render has replaced the scroll view meanwhile.
		int savedY = renderedScrollableContent ? scrollPositions.getOrDefault(
				nextScrollScope, 0) : 0;
		restoringScroll = true;
		scrollView.post(() -> {
			if (scroller == scrollView) {
				scrollView.scrollTo(0, savedY);
				restoringScroll = false;
			}
		});
		// The navigation bar is added after the progress bar, at the bottom of root.
		if (signedIn()) navigation();
		if (busy) {
			/* A page rebuilt during an operation must keep its controls disabled. */
			controlStates.clear();
			disableControls(root);
			busyBar.setVisibility(View.VISIBLE);
			/* Re-add the cancel button for a cancelable operation to the new page. */
			cancelButton = null;
			showCancelButton();
		}
		// Posted so the profile toggle is updated after the new tree is attached, since
		// refreshNotificationControl requires an attached control.
		root.post(notificationStateChanged);
	}

	/**
	 * The login and classroom pages get the large hero header; other pages get a plain title and
	 * an optional description.
	 */
	private void heading(String title, String description) {
		if (page == Page.LOGIN || page == Page.CLASSROOM) {
			ui.hero(content, title, description);
			return;
		}
		ui.text(content, title, 22, UiKit.INK, true);
		if (!description.isBlank()) ui.text(content, description, 14, UiKit.MUTED, false);
	}

	/** Ignores taps while an operation is running. */
	private Button button(LinearLayout parent, String label, boolean primary, Runnable action) {
		// The busy check runs at tap time, so a button built before an operation started still
		// ignores taps during it.
		return ui.button(parent, label, primary, () -> { if (!busy) action.run(); });
	}

	/**
	 * Builds the login page, or the registration page when page is REGISTER, from one form; a
	 * preview-only endpoint shows only the preview entry points.
	 */
	private void authentication() {
		if (serviceEndpoint.previewOnly()) {
			heading("观课 · 示例预览", "课堂服务尚未开放，当前版本用于查看示例界面。");
			ui.text(content, "示例内容为合成数据，不会提交课堂记录。", 14, UiKit.MUTED, false);
			previewChoices(content);
			return;
		}
		boolean registration = page == Page.REGISTER;
		LinearLayout headerRow = new LinearLayout(this);
		headerRow.setGravity(Gravity.CENTER_VERTICAL);
		content.addView(headerRow);
		ui.text(headerRow, "观课", 18, UiKit.BLUE, true)
				.setLayoutParams(new LinearLayout.LayoutParams(
						0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		heading(registration ? "注册账号" : "欢迎回到课堂",
				registration ? "" : "记录反馈，看见课堂变化。");
		LinearLayout form = ui.card(content);
		EditText username = ui.field(form, "username", "用户名",
				"请输入用户名", false);
		// The login field is prefilled with the last entered username; registration starts empty.
		username.setText(registration ? "" : this.username);
		if (registration) watchUsername(form, username);
		EditText displayName = null;
		if (registration) displayName = ui.field(form, "realName", "真实姓名", "", false);
		EditText password = ui.field(form, "password", "密码",
				registration ? "请设置密码" : "请输入密码", true);
		if (registration) passwordRequirements(form, password, () -> username.getText().toString());
		EditText confirm = null; CheckBox remember = null;
		if (registration) confirm = ui.field(form, "confirmPassword",
				"确认密码", "请再次输入密码", true);
		if (confirm != null) watchConfirmation(password, confirm);
		if (!registration) {
			/* Lets the user keep the session on this device. */
			remember = new CheckBox(this);
			remember.setText("保持登录");
			remember.setTag("remember-login");
			remember.setMinHeight(ui.dp(48));
			form.addView(remember);
		}
		CheckBox finalRemember = remember;
		EditText finalDisplayName = displayName;
		EditText finalConfirm = confirm;
		// Validation runs in order and stops at the first problem: service availability, required
		// fields, username format, display name, password rules, then confirmation. Only then is a
		// client built and the network call made.
		button(form, registration ? "完成注册" : "登录", true, () -> {
			status.setVisibility(View.GONE);
			if (!serviceAvailable() || !required(username)
					|| (registration && !required(password))) return;
			String enteredUsername = username.getText().toString().strip();
			if (!registration) {
				/* Mobile keyboards may capitalize the first letter of a login name. */
				enteredUsername = enteredUsername.toLowerCase(Locale.ROOT);
			}
			// First character a lowercase letter or digit, then 2 to 39 more from the letters,
			// digits, dot, underscore and dash, so 3 to 40 in total: "ab" fails, "a.b" passes.
			if (!enteredUsername.matches("[a-z0-9][a-z0-9_.-]{2,39}")) {
				ui.error(username, "用户名需为 3–40 位小写字母、数字或 ._-");
				return;
			}
			if (finalDisplayName != null && !required(finalDisplayName)) return;
			String enteredPassword = password.getText().toString();
			if (!registration) {
				String clientIssue = InputFeedback.loginPassword(enteredPassword);
				if (clientIssue != null) {
					ui.error(password, clientIssue);
					password.requestFocus();
					return;
				}
			}
			if (registration && !validNewPassword(password, enteredUsername)) return;
			if (finalConfirm != null && !required(finalConfirm)) return;
			if (finalConfirm != null && !enteredPassword.equals(finalConfirm.getText().toString())) {
				ui.error(finalConfirm, "两次输入的密码不一致"); return;
			}
			// Kept even if the call fails, so a re-rendered login form shows the name again.
			this.username = enteredUsername;
			final ApiClient candidate;
			// The constructor rejects unusable input by throwing IllegalArgumentException, whose
			// message is shown as the notice.
			try { candidate = new ApiClient(server, this.username, enteredPassword); }
			catch (IllegalArgumentException error) { message(error.getMessage(), true); return; }
			final String realName = finalDisplayName == null ? null : finalDisplayName.getText().toString().strip();
			// Only a teacher registration carries the invitation verified earlier on the
			// INVITATION page.
			final String invitation = teacher ? teacherInvitation : null;
			if (registration) {
				execute(() -> candidate.register(realName, invitation), registeredUsername -> {
					this.username = registeredUsername;
					teacherInvitation = "";
					navigate(Page.LOGIN);
					Toast.makeText(this, "注册成功，请登录。", Toast.LENGTH_SHORT).show();
				}, error -> {
					/* Show the error at the field it concerns when possible. */
					if (error.contains("用户名")) ui.error(username, error);
					else if (error.contains("密码")) ui.error(password, error);
					else message(error, true);
				});
				return;
			}
			final boolean persistentLogin = finalRemember != null && finalRemember.isChecked();
			execute(() -> {
				// An account with a role other than teacher or student is logged out on the
				// server, and the IllegalArgumentException thrown here reaches the failure handler
				// with its message.
				String actualRole = candidate.login(persistentLogin);
				if (!List.of("TEACHER", "STUDENT").contains(actualRole)) {
					candidate.json("/auth/logout", "{}");
					throw new IllegalArgumentException("此账号请使用 Web 管理端登录。");
				}
				/* Saving the session is optional; a login must not fail after the server accepted it. */
				String savedLoginNotice = "";
				if (persistentLogin) {
					try { savedLogin.save(candidate.session()); }
					catch (IOException ignored) {
						savedLogin.clear();
						savedLoginNotice = "已登录，但本设备暂时无法保存登录状态。";
					}
				} else savedLogin.clear();
				return new LoginResult(candidate, actualRole, savedLoginNotice);
			}, saved -> {
				teacherInvitation = "";
				finishLogin(saved, true);
			}, error -> message(error, true));
		});
		// On the login page this opens the role picker; on the registration page it returns to
		// login and drops the invitation.
		button(form, registration ? "返回登录" : "注册账号", false, () -> {
			this.username = username.getText().toString();
			if (registration) {
				teacherInvitation = "";
				navigate(Page.LOGIN);
			} else registrationRolePicker();
		});
		if (!registration) {
			ui.textAction(form, "忘记密码",
					() -> showPasswordRecovery(username.getText().toString().strip()));
			// A receipt stored after an account closure adds a link to its status on the login
			// page.
			String receiptId = getPreferences(MODE_PRIVATE).getString("closure-receipt", "");
			if (!receiptId.isEmpty()) ui.textAction(form, "查看注销进度",
					() -> closureStatus(receiptId));
			if (updater != null) ui.textAction(form, "检查更新", updater::checkOrInstall);
		}
		filingLink(content);
	}

	/**
	 * Item 1 selects the teacher preview, item 0 the student preview.
	 */
	private void choosePreview() {
		new MaterialAlertDialogBuilder(this)
				.setTitle("界面预览")
				.setItems(new String[]{"学生预览", "教师预览"},
						(dialog, which) -> enterPreview(which == 1))
				.show();
	}

	/**
	 * Copies the typed username into the field before navigating, because the form is rebuilt on
	 * return.
	 */
	private void openSettings(EditText usernameInput) {
		username = usernameInput.getText().toString();
		settingsOrigin = page;
		navigate(Page.SETTINGS);
	}

	/**
	 * Shows how to reach an administrator for a reset; the copy actions and the mail button appear
	 * only when a contact address is available.
	 */
	private void showPasswordRecovery(String typedUsername) {
		AdministratorContact admin = new AdministratorContact("admin@classroom.example");
		LinearLayout dialog = ui.column();
		dialog.setPadding(ui.dp(24), ui.dp(12), ui.dp(24), 0);
		ui.text(dialog, "联系管理员核对身份后，可重置密码。", 16, UiKit.INK, false);
		if (admin.available()) {
			ui.copyRow(dialog, "管理员邮箱", admin.email(), "administrator-email",
					() -> copyContactText("观课管理员邮箱", admin.email()));
			// The username copy action appears only when the user has typed one on the login form.
			if (!typedUsername.isBlank()) ui.textAction(dialog, "复制用户名",
					() -> copyContactText("观课用户名", typedUsername));
		} else {
			ui.text(dialog, "管理员联系邮箱尚未配置。", 15, UiKit.MUTED, false);
		}
		MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this)
				.setTitle("重置密码")
				.setView(dialog)
				.setNegativeButton("关闭", null);
		if (admin.available()) {
			builder.setPositiveButton("联系管理员", (d, which) -> {
				/* Copy the address first so it is available even without a mail app. */
				copyContactText("观课管理员邮箱", admin.email());
				try {
					startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse(admin.draftUri(typedUsername))));
				} catch (ActivityNotFoundException | SecurityException error) {
					message("管理员邮箱已复制，打开你的邮箱应用就能联系。", false);
				}
			});
		}
		builder.show();
	}

	/**
	 * Does nothing when the clipboard service is unavailable; otherwise it confirms the copy with
	 * a short toast.
	 */
	private void copyContactText(String label, String text) {
		ClipboardManager clipboard =
				(ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
		if (clipboard == null) return;
		clipboard.setPrimaryClip(ClipData.newPlainText(label, text));
		Toast.makeText(this, "已复制", Toast.LENGTH_SHORT).show();
	}

	private void filingLink(LinearLayout parent) {
		/* Keep the information but remove the platform button default that would shout in uppercase. */
		Button filing = ui.textAction(parent, BuildConfig.APP_FILING_NUMBER,
				this::openFilingRecord);
		filing.setTextSize(12);
		filing.setTextColor(UiKit.MUTED);
		filing.setAllCaps(false);
		filing.setContentDescription("App备案号 " + BuildConfig.APP_FILING_NUMBER + "，打开工信部备案查询");
		filing.setLayoutParams(new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	/**
	 * Checks username availability while the user types on the registration form. One-element
	 * arrays act as mutable cells shared by the lambdas: checkVersion counts edits, checking marks
	 * a request in flight, pending marks a check still owed, and check holds the Runnable so it
	 * can reschedule itself.
	 */
	private void watchUsername(LinearLayout form, EditText username) {
		LinearLayout suggestions = ui.column();
		suggestions.setVisibility(View.GONE);
		form.addView(suggestions);
		int[] checkVersion = {0};
		boolean[] checking = {false};
		boolean[] pending = {false};
		Runnable[] check = new Runnable[1];
		check[0] = () -> {
			/* The registration page may be abandoned before a queued check becomes due. */
			if (page != Page.REGISTER || !username.isAttachedToWindow()
					|| isDestroyed() || isFinishing()) return;
			// Only one request runs at a time; an edit during a request is checked once that
			// request completes.
			if (checking[0]) {
				pending[0] = true;
				return;
			}
			String value = username.getText().toString().strip();
			// Malformed names are not sent; the format error appears only when the form is
			// submitted.
			if (!value.matches("[a-z0-9][a-z0-9_.-]{2,39}")) return;
			int version = checkVersion[0];
			checking[0] = true;
			pending[0] = false;
			ui.helper(username, "正在检查用户名…");
			/* Keep network I/O off the UI thread. */
			notificationWorker.execute(() -> {
				String error = null;
				JSONObject result = null;
				try {
					/* Uses a fresh transport because this check has no user session. */
					ApiClient probe = new ApiClient(server, "availability-check", "");
					result = new JSONObject(probe.json("/auth/username-availability",
							new JSONObject().put("username", value).toString()));
				} catch (IOException | JSONException | IllegalArgumentException ex) {
					error = ClientFailure.message(ex);
				}
				String failure = error;
				JSONObject availability = result;
				runOnUiThread(() -> {
					checking[0] = false;
					if (isDestroyed() || isFinishing() || page != Page.REGISTER
							|| !username.isAttachedToWindow()) return;
					/* A newer edit supersedes a slow network response. */
					if (version == checkVersion[0]) {
						suggestions.removeAllViews();
						suggestions.setVisibility(View.GONE);
						if (availability == null) {
							ui.helper(username, failure);
						} else if (availability.optBoolean("available")) {
							ui.helper(username, "用户名可用");
						} else {
							ui.helper(username, "用户名已被使用，可以选择：");
							JSONArray availableNames = availability.optJSONArray("suggestions");
							// At most three suggestions are shown; tapping one sets the field
							// text, which triggers a new check through onEdit.
							for (int index = 0; availableNames != null && index < Math.min(3, availableNames.length()); index++) {
								String candidate = availableNames.optString(index);
								button(suggestions, candidate, false, () -> username.setText(candidate));
							}
							if (suggestions.getChildCount() > 0) suggestions.setVisibility(View.VISIBLE);
						}
					}
					// Runs the owed check that was held back while this request was in flight.
					if (pending[0]) notificationHandler.post(check[0]);
				});
			});
		};
		// Every edit invalidates the in-flight answer, hides old suggestions and restarts a 700 ms
		// timer, so fast typing sends one request after the user pauses.
		onEdit(username, () -> {
			checkVersion[0]++;
			pending[0] = true;
			notificationHandler.removeCallbacks(check[0]);
			suggestions.removeAllViews();
			suggestions.setVisibility(View.GONE);
			ui.helper(username, "");
			/* A pause avoids asking the server about intermediate, incomplete usernames. */
			notificationHandler.postDelayed(check[0], 700L);
		});
	}

	/** Opens the public filing lookup site. */
	private void openFilingRecord() {
		try {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(FILING_LOOKUP_URL)));
		} catch (ActivityNotFoundException | SecurityException ignored) {
			message("无法打开备案查询，请使用浏览器访问工信部备案系统。", true);
		}
	}

	/**
	 * Static text only; no state is read or changed.
	 */
	private void showAbout() {
		LinearLayout body = ui.column();
		body.setPadding(ui.dp(24), ui.dp(12), ui.dp(24), 0);
		ui.text(body, "学生可以表达课堂感受、提出问题或请老师再讲一遍，也能参与随堂理解检查。",
				16, UiKit.INK, false);
		ui.text(body, "教师可以查看反馈、回应学生，并用课堂报告和 AI 观测回顾这节课。",
				16, UiKit.INK, false).setPadding(0, ui.dp(12), 0, 0);
		new MaterialAlertDialogBuilder(this)
				.setTitle("观课")
				.setView(body)
				.setPositiveButton("关闭", null)
				.show();
	}

	/**
	 * A teacher registration must first pass the invitation page; a student goes straight to the
	 * form. Both clear any earlier invitation.
	 */
	private void registrationRolePicker() {
		new MaterialAlertDialogBuilder(this)
				.setTitle("选择注册身份")
				.setItems(new String[]{"学生", "教师"}, (dialog, which) -> {
					teacher = which == 1;
					teacherInvitation = "";
					navigate(teacher ? Page.INVITATION : Page.REGISTER);
				})
				.setNegativeButton("取消", null)
				.show();
	}

	/**
	 * Validates a teacher invitation code with a throwaway client; only an accepted code is stored
	 * and opens the registration form.
	 */
	private void teacherInvitation() {
		if (serviceEndpoint.previewOnly()) { authentication(); return; }
		heading("验证教师邀请码", "验证通过后才能创建教师账号。");
		LinearLayout form = ui.card(content);
		EditText invitation = ui.field(form, "teacherInvitation",
				"教师邀请码", "请输入或粘贴邀请码", false);
		/* Invitation codes are single-line and take no keyboard suggestions. */
		invitation.setInputType(InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		invitation.setSingleLine(true);
		button(form, "验证并继续", true, () -> {
			if (!serviceAvailable() || !required(invitation)) return;
			String value = invitation.getText().toString().strip();
			// Anything over 256 characters is rejected locally before a request is made.
			if (value.length() > 256) {
				ui.error(invitation, "邀请码过长，请检查复制的内容。");
				return;
			}
			/* A throwaway client is used only to validate the code. */
			final ApiClient probe;
			try { probe = new ApiClient(server, "invitation-check", "temporary"); }
			catch (IllegalArgumentException error) { message(error.getMessage(), true); return; }
			execute(() -> {
				probe.validateTeacherInvitation(value);
				return value;
			}, accepted -> {
				/* Kept for the following registration submission. */
				teacherInvitation = accepted;
				navigate(Page.REGISTER);
				message("邀请码验证成功", false);
			}, error -> ui.error(invitation, error));
		});
		button(content, "返回登录", false, () -> {
			teacherInvitation = "";
			navigate(Page.LOGIN);
		});
	}

	/**
	 * The teaching layer is reset first, so no data from an earlier session appears in the sample
	 * pages.
	 */
	private void enterPreview(boolean asTeacher) {
		if (busy) return;
		teaching.reset();
		teacher = asTeacher;
		preview = true;
		navigate(Page.CLASSROOM);
	}

	private void previewChoices(LinearLayout parent) {
		button(parent, "查看学生示例", true, () -> enterPreview(false));
		button(parent, "查看教师示例", false, () -> enterPreview(true));
	}

	/**
	 * Returns false and shows a notice when the endpoint is preview-only or the server address is
	 * blank; callers return at once.
	 */
	private boolean serviceAvailable() {
		if (serviceEndpoint.previewOnly() || server.isBlank()) {
			message("课堂服务尚未开放，请等待正式版本。", true);
			return false;
		}
		return true;
	}

	/**
	 * Whitespace-only input counts as empty and moves focus to the field.
	 */
	private boolean required(EditText input) {
		if (!input.getText().toString().isBlank()) return true;
		ui.error(input, "请填写此项");
		input.requestFocus();
		return false;
	}

	/**
	 * Returns true only when newPasswordError found no problem for this username.
	 */
	private boolean validNewPassword(EditText password, String username) {
		String problem = newPasswordError(password.getText().toString(), username);
		ui.error(password, problem);
		return problem == null;
	}

	/** Returns why a new password is rejected, or null when it is acceptable. */
	private static String newPasswordError(String value, String username) {
		if (value.length() < 8) return "密码应不少于8个字符";
		if (value.length() > 16) return "密码应不多于16个字符";
		/* Letters, digits and symbols are classified per Unicode code point. */
		int classes = 0;
		if (value.codePoints().anyMatch(Character::isLetter)) classes++;
		if (value.codePoints().anyMatch(Character::isDigit)) classes++;
		// Anything that is neither letter nor digit counts as a symbol, including spaces and
		// punctuation.
		if (value.codePoints().anyMatch(codePoint -> !Character.isLetterOrDigit(codePoint))) {
			classes++;
		}
		if (classes < 2) return "密码需包含字母、数字、符号中的至少两类";
		if (COMMON_PASSWORDS.contains(value.toLowerCase(Locale.ROOT))
				|| value.equalsIgnoreCase(username.strip()) || value.chars().distinct().limit(2).count() < 2) {
			return "密码过于简单，请换一个密码";
		}
		return null;
	}

	/**
	 * Updates both rule lines and the field error on each edit; the username is read through the
	 * supplier at edit time, so later changes to the username field are taken into account.
	 */
	private void passwordRequirements(LinearLayout form, EditText password, Supplier<String> username) {
		TextView length = ui.text(form, "○ 8–16位数字、字母或符号", 13, UiKit.MUTED, false);
		TextView classes = ui.text(form, "○ 至少包含其中两类", 13, UiKit.MUTED, false);
		/* Tags distinguish the two rule lines. */
		length.setTag("password-length-rule"); classes.setTag("password-classes-rule");
		onEdit(password, () -> {
			String value = password.getText().toString();
			boolean lengthOk = value.length() >= 8 && value.length() <= 16;
			int classCount = 0;
			if (value.codePoints().anyMatch(Character::isLetter)) classCount++;
			if (value.codePoints().anyMatch(Character::isDigit)) classCount++;
			if (value.codePoints().anyMatch(codePoint -> !Character.isLetterOrDigit(codePoint))) {
				classCount++;
			}
			/* The check mark repeats the color cue in text. */
			length.setText((lengthOk ? "✓ " : "× ") + "8–16位数字、字母或符号");
			length.setTextColor(lengthOk ? UiKit.BLUE : 0xFF9B453E);
			classes.setText((classCount >= 2 ? "✓ " : "× ") + "至少包含其中两类");
			classes.setTextColor(classCount >= 2 ? UiKit.BLUE : 0xFF9B453E);
			ui.error(password, value.isEmpty() ? "请填写密码" : newPasswordError(value, username.get()));
		});
	}

	/**
	 * Validates the confirmation against the original on edits to either field, once the
	 * confirmation itself has been edited.
	 */
	private void watchConfirmation(EditText original, EditText confirmation) {
		final boolean[] touched = {false};
		Runnable check = () -> {
			/* Stay quiet until the confirmation field has been edited. */
			if (!touched[0]) return;
			String value = confirmation.getText().toString();
			ui.error(confirmation, value.isEmpty() ? "请再次输入密码"
					: (value.equals(original.getText().toString()) ? null : "两次输入的密码不一致"));
		};
		onEdit(confirmation, () -> { touched[0] = true; check.run(); });
		onEdit(original, check);
	}

	/**
	 * TextWatcher also fires on programmatic setText, so filling a field from code triggers the
	 * same action.
	 */
	private static void onEdit(EditText input, Runnable action) {
		input.addTextChangedListener(new TextWatcher() {
			@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override public void onTextChanged(CharSequence s, int start, int before, int count) { action.run(); }
			@Override public void afterTextChanged(Editable s) {}
		});
	}

	/**
	 * SETTINGS renders the same content as the login page.
	 */
	private void settings() { authentication(); }

	/**
	 * ServerAddress.normalize throws IllegalArgumentException for an unusable address, which is
	 * shown on the field; on success the address is stored where onCreate reads it and the user
	 * returns to settingsOrigin.
	 */
	private void saveServer(EditText input) {
		if (!required(input)) return;
		try {
			server = ServerAddress.normalize(input.getText().toString(), false);
			getPreferences(MODE_PRIVATE).edit().putString("server", server).apply();
			serviceEndpoint = new ServiceEndpoint(true, false, "https://classroom.example", server);
			navigate(settingsOrigin);
			message("服务地址设置已保存。", false);
		} catch (IllegalArgumentException error) {
			ui.error(input, error.getMessage());
		}
	}

	private void leaveSettings() {
		navigate(settingsOrigin);
	}

	private void classroom() {
		teaching.show(content, "classroom", teacher, preview, username);
	}

	/**
	 * Starts a fresh capture session for one lesson, discarding any earlier selection and task
	 * list. In preview the list counts as loaded and stays empty, since no tasks are fetched.
	 */
	private void openAnalysis(long lessonId, String lessonName) {
		analysisLessonId = lessonId;
		analysisLessonName = lessonName;
		/* A media selection belongs to the classroom being captured. */
		selected = null; cameraOutput = null; requestKey = null;
		taskSummary = "尚未提交分析任务";
		analysisTasks = new JSONArray();
		analysisTasksLoaded = preview;
		analysisTasksError = "";
		navigate(Page.CAPTURE);
		if (!preview) loadAnalysisTasks();
	}

	/**
	 * Shows the lesson, the capture and pick actions, the upload button once media is chosen, and
	 * up to ten recent tasks. An error or loading state replaces the list.
	 */
	private void capture() {
		heading("添加分析素材", "");
		LinearLayout context = ui.card(content);
		ui.text(context, "当前课堂", 14, UiKit.MUTED, false);
		ui.text(context, analysisLessonName.isBlank() ? "未选择课堂" : analysisLessonName,
				18, UiKit.INK, true);
		LinearLayout captureCard = ui.card(content);
		ui.text(captureCard, "课堂素材", 16, UiKit.INK, true);
		ui.text(captureCard, selected == null ? "支持 JPG、PNG 和 MP4，最大 100 MB。"
				: "素材已选择，确认后上传并创建分析任务。", 15, UiKit.MUTED, false);
		/* Preview mode cannot capture or upload. */
		Runnable camera = () -> { if (!previewOnly()) takePhoto(); };
		button(captureCard, "拍摄课堂图像", false, camera);
		button(captureCard, "选择课堂图片或短视频", false, () -> {
			if (previewOnly()) return;
			try {
				// The generic type with EXTRA_MIME_TYPES limits the picker to JPEG, PNG and MP4
				// documents.
				Intent open = new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("*/*");
				open.putExtra(Intent.EXTRA_MIME_TYPES,
						new String[]{"image/jpeg", "image/png", "video/mp4"});
				open.addCategory(Intent.CATEGORY_OPENABLE);
				startActivityForResult(open, PICK_MEDIA);
			} catch (ActivityNotFoundException error) {
				message("此设备没有可用的文件选择器。", true);
			}
		});
		if (selected != null) button(captureCard, "上传所选素材", true, this::upload);
		LinearLayout currentTask = ui.card(content);
		ui.text(currentTask, "本次操作", 16, UiKit.INK, true);
		ui.text(currentTask, taskSummary, 14, UiKit.MUTED, false);

		ui.sectionHeader(content, "最近分析任务", "", null);
		if (!analysisTasksError.isBlank()) {
			ui.insight(content, "任务列表读取失败", analysisTasksError, true);
			button(content, "重试读取", false, this::loadAnalysisTasks);
			return;
		}
		if (!analysisTasksLoaded) {
			ui.text(content, "正在读取任务…", 15, UiKit.MUTED, false);
			return;
		}
		LinearLayout tasks = ui.surface(content);
		if (analysisTasks.length() == 0) {
			ui.text(tasks, preview ? "示例课堂不生成 AI 任务" : "本课堂还没有分析任务",
					15, UiKit.MUTED, false);
			return;
		}
		// With 25 tasks, 10 rows are shown and a note below says only the latest 10 are listed.
		int shown = Math.min(10, analysisTasks.length());
		for (int index = 0; index < shown; index++) {
			JSONObject item = analysisTasks.optJSONObject(index);
			if (item == null) continue;
			String details = analysisTime(item.optString("createdAt"))
					+ " · 已执行 " + item.optInt("attempts") + " 次";
			// A task with a non-null errorCode shows it on a second line.
			if (!item.isNull("errorCode")) details += "\n" + item.optString("errorCode");
			String id = item.optString("id");
			ui.listRow(tasks, taskStatus(item.optString("status")), details, "AI",
					() -> loadAnalysisTask(id));
			if (index + 1 < shown) ui.divider(tasks);
		}
		if (analysisTasks.length() > shown) ui.text(content,
				"仅显示最近 10 项；下拉可刷新状态。", 13, UiKit.MUTED, false);
	}

	/**
	 * Uploads the selected media for the current lesson with a cancel button and percentage
	 * notices, then refreshes the task list.
	 */
	private void upload() {
		if (previewOnly()) return;
		final Uri media = selected;
		if (media == null) { message("请先选择或拍摄素材。", true); return; }
		if (analysisLessonId < 0) { message("请从课堂页进入 AI 观测。", true); return; }
		final String key = requestKey;
		/* Last percentage shown, so each value is posted only once. */
		final int[] shownPercent = {-1};
		// Assigned before execute(), which shows the cancel button only when this is set.
		cancelAction = () -> {
			uploadCancelled = true;
			client.cancelUpload();
		};
		execute(() -> {
			long size = mediaSize(media);
			try (InputStream input = getContentResolver().openInputStream(media)) {
				if (input == null) throw new IOException("无法打开素材");
				return new JSONObject(client.upload(
						analysisLessonId, input, key, size,
						(sent, total) -> {
							// For 25 MB sent of 100 MB, 25 is shown; an unknown total (size -1 or
							// 0) yields -1 and no notice.
							final int percent = total > 0
									? (int) Math.min(100, sent * 100 / total) : -1;
							if (percent < 0 || percent == shownPercent[0]) return;
							shownPercent[0] = percent;
							runOnUiThread(() -> {
								if (!isDestroyed()) {
									message("正在上传素材… " + percent + "%", false);
								}
							});
						}));
			}
		}, result -> {
			cancelAction = null;
			taskSummary = "已提交任务：" + result.optString("id");
			selected = null; cameraOutput = null; requestKey = null;
			/* Remove the captured photo from the cache. */
			new File(getCacheDir(), "capture/classroom.jpg").delete();
			loadAnalysisTasks();
			message("已提交任务，可在最近任务中查看状态。", false);
		});
	}

	/** Best-effort size of the selected media, or -1 when unknown. */
	private long mediaSize(Uri media) {
		if ("file".equals(media.getScheme())) return new File(media.getPath()).length();
		try (Cursor cursor = getContentResolver().query(media, null, null, null, null)) {
			if (cursor != null && cursor.moveToFirst()) {
				int column = cursor.getColumnIndex(android.provider.OpenableColumns.SIZE);
				if (column >= 0 && !cursor.isNull(column)) return cursor.getLong(column);
			}
		} catch (SecurityException | IllegalArgumentException ignored) {
		}
		return -1;
	}

	/**
	 * Replaces any earlier error; both outcomes mark the list as loaded and rerender the capture
	 * page. Because it runs through execute(), it does nothing while another operation is busy.
	 */
	private void loadAnalysisTasks() {
		if (previewOnly() || analysisLessonId < 0) return;
		analysisTasksError = "";
		execute(() -> new JSONArray(client.json(
				"/classrooms/" + analysisLessonId + "/tasks", null)), loaded -> {
			analysisTasks = loaded;
			analysisTasksLoaded = true;
			render();
		}, error -> {
			analysisTasksLoaded = true;
			analysisTasksError = error;
			render();
		});
	}

	/**
	 * Fetches one task and opens it in a bottom sheet.
	 */
	private void loadAnalysisTask(String taskId) {
		if (previewOnly()) return;
		execute(() -> new JSONObject(client.json("/tasks/" + taskId, null)),
				this::showAnalysisTask);
	}

	/**
	 * A succeeded task shows its three-class summary when the result has one, otherwise the
	 * head-up and coverage metrics. A failed task with fewer than 3 attempts offers a retry.
	 */
	private void showAnalysisTask(JSONObject task) {
		LinearLayout body = ui.column();
		body.setPadding(ui.dp(20), ui.dp(16), ui.dp(20), ui.dp(24));
		body.setBackground(ui.shape(UiKit.WHITE, 24));
		LinearLayout header = ui.row(body);
		ui.text(header, "AI 观测任务", 20, UiKit.INK, true)
				.setLayoutParams(new LinearLayout.LayoutParams(0,
						ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		BottomSheetDialog sheet = new BottomSheetDialog(this);
		ui.textAction(header, "关闭", sheet::dismiss);
		ui.text(body, taskStatus(task.optString("status")) + " · "
				+ analysisTime(task.optString("createdAt")), 14, UiKit.MUTED, false);
		ui.text(body, "已执行 " + task.optInt("attempts") + " 次", 13, UiKit.MUTED, false);
		if (!task.isNull("errorCode")) ui.insight(body, "分析未完成",
				task.optString("errorCode"), true);
		JSONObject result = task.optJSONObject("result");
		JSONObject summary = result == null ? null : result.optJSONObject("summary");
		if ("SUCCEEDED".equals(task.optString("status")) && result != null
				&& result.has("three_class_analysis")) {
			showThreeClassSummary(body, result.optJSONObject("three_class_analysis"));
		} else if ("SUCCEEDED".equals(task.optString("status")) && summary != null) {
			ui.metricBand(body, new String[]{
							VisionSummary.percentage(summary.opt("head_up_rate")),
							VisionSummary.percentage(summary.opt("coverage"))},
					new String[]{"抬头率", "有效覆盖率"});
			ui.text(body, "有效观测 " + summary.optInt("valid_observations")
					+ " / " + summary.optInt("visible_observations"), 14, UiKit.MUTED, false);
			ui.text(body, "模型 · " + result.optString(
					"model_version", "未记录"), 13, UiKit.MUTED, false);
			ui.text(body, "抬头率按有效观测计算；姿态不代表情绪或学习投入。",
					13, UiKit.MUTED, false);
		}
		if ("FAILED".equals(task.optString("status")) && task.optInt("attempts") < 3) {
			button(body, "重试分析", true, () -> {
				sheet.dismiss();
				retryAnalysisTask(task.optString("id"));
			});
		}
		/* Long content scrolls inside the bottom sheet. */
		NestedScrollView sheetScroller = new NestedScrollView(this);
		sheetScroller.addView(body);
		sheet.setContentView(sheetScroller);
		sheet.show();
		// Expanded at once so long results are not hidden below the collapsed peek height.
		sheet.getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
	}

	/**
	 * Reads counts, totals and coverage from the nested summary. When counts are missing or
	 * ThreeClassSummary.read returns null, a single notice replaces the figures.
	 */
	private void showThreeClassSummary(LinearLayout body, JSONObject threeClass) {
		JSONObject summary = threeClass == null
				? null : threeClass.optJSONObject("summary");
		JSONObject counts = summary == null ? null : summary.optJSONObject("counts");
		// A JSON null coverage is passed as Java null rather than JSONObject.NULL.
		ThreeClassSummary parsed = counts == null ? null : ThreeClassSummary.read(
				counts.opt("engaged"), counts.opt("confused"), counts.opt("bored"),
				counts.opt("unknown"), summary.opt("total_tracks"),
				summary.opt("classified_tracks"),
				summary.isNull("coverage") ? null : summary.opt("coverage"));
		if (parsed == null) {
			ui.insight(body, "三分类结果暂不可用", "结果不完整，请稍后重新加载。", true);
			return;
		}
		ui.text(body, "AI 三分类 · 模型估计", 18, UiKit.INK, true);
		ui.metricBand(body, new String[]{String.valueOf(parsed.engaged()),
						String.valueOf(parsed.confused()), String.valueOf(parsed.bored())},
				new String[]{"投入", "困惑", "无聊"});
		ui.text(body, "无法判断 · " + parsed.unknown() + " 条", 15, UiKit.MUTED, false);
		ui.metricBand(body, new String[]{parsed.classified() + " / " + parsed.total(),
						VisionSummary.percentage(parsed.coverage())},
				new String[]{"有效分类 / 总轨迹", "有效覆盖率"});
		if (parsed.total() == 0) ui.text(body, "未检测到可统计的人脸轨迹。", 14, UiKit.MUTED, false);
		ui.text(body, "模型 · " + threeClass.optString(
				"model_version", "未记录"), 13, UiKit.MUTED, false);
		ui.text(body, "按临时人脸轨迹统计；无法判断单独保留。模型估计与学生主动反馈分别统计。",
				13, UiKit.MUTED, false);
	}

	/**
	 * Requeues a task, records its id in the action summary and reloads the list.
	 */
	private void retryAnalysisTask(String taskId) {
		execute(() -> new JSONObject(client.json("/tasks/" + taskId + "/retry", "{}")),
				task -> {
					taskSummary = "已重新排队：" + task.optString("id");
					loadAnalysisTasks();
					message("任务已重新排队。", false);
				});
	}

	/**
	 * Known statuses get fixed labels; any other value is shown as received, and an empty one as
	 * unknown.
	 */
	private static String taskStatus(String status) {
		return switch (status) {
			case "PENDING" -> "等待分析";
			case "RUNNING" -> "正在分析";
			case "SUCCEEDED" -> "分析完成";
			case "FAILED" -> "分析失败";
			default -> status.isBlank() ? "状态未知" : status;
		};
	}

	/**
	 * Parses an ISO-8601 instant and formats it as month-day and time in the device zone; an empty
	 * or malformed value gives a fallback label.
	 */
	private static String analysisTime(String value) {
		try {
			return DateTimeFormatter.ofPattern("MM-dd HH:mm", Locale.CHINA)
					.withZone(ZoneId.systemDefault()).format(Instant.parse(value));
		} catch (DateTimeParseException ignored) { return "时间未知"; }
	}

	/**
	 * Builds the account page. Groups are listed only for students; the notification toggle and
	 * account closure only for a real session; the updater controls only when an updater exists
	 * and this is not a preview.
	 */
	private void profile() {
		/* Identity card separates the account from general product controls. */
		ui.profileIdentity(content, preview ? "预览" + roleName() : client.realName(),
				roleName());
		if (!preview) ui.text(content, "用户名 · " + username, 13, UiKit.MUTED, false);
		LinearLayout account = ui.card(content);
		if (!teacher) {
			ui.menuRow(account, "我的班级", "班级", () -> navigate(Page.GROUPS));
			ui.divider(account);
		}
		ui.menuRow(account, "修改密码", "密码", () -> navigate(Page.PASSWORD));
		if (!preview) {
			ui.divider(account);
			notificationControl = ui.menuRow(account, notificationControlLabel(), "设置",
					() -> {
						// The same row stops notifications when they are active for this client
						// and offers them otherwise.
						if (ClassroomNotifications.active(client)) confirmStopNotifications();
						else offerNotifications();
					});
			notificationControl.setTag("classroom-notification-control");
			TextView notificationReason = ui.text(account,
					ClassroomNotifications.stoppedReason(client), 13, UiKit.MUTED, false);
			notificationReason.setTag("classroom-notification-reason");
			notificationReason.setVisibility(
					notificationReason.getText().length() == 0 ? View.GONE : View.VISIBLE);
			ui.divider(account);
			ui.menuRow(account, "注销账号", "账号", () -> navigate(Page.CLOSURE));
		}
		LinearLayout version = ui.card(content);
		ui.menuRow(version, "关于观课", "版本", this::showAbout);
		ui.divider(version);
		LinearLayout current = ui.row(version);
		ui.text(current, "当前版本", 15, UiKit.INK, false)
				.setLayoutParams(new LinearLayout.LayoutParams(
						0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		ui.text(current, BuildConfig.VERSION_NAME, 14, UiKit.MUTED, false)
				.setLayoutParams(new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		if (updater != null && !preview) {
			ui.divider(version);
			ui.menuRow(version, "检查更新", "版本", updater::checkOrInstall);
			SwitchMaterial auto = new SwitchMaterial(this);
			auto.setText("自动检查更新");
			auto.setTextSize(15);
			auto.setTextColor(UiKit.INK);
			auto.setMinHeight(ui.dp(48));
			auto.setLayoutParams(new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			auto.setChecked(updater.autoEnabled());
			auto.setOnCheckedChangeListener((switchView, checked) -> updater.toggleAuto(checked));
			version.addView(auto);
		}
		filingLink(version);
		button(content, preview ? "退出预览" : "退出当前登录", false, () -> {
			if (preview) { clearLogin(); return; }
			ApiClient loggingOut = client;
			/* A local sign-out must not depend on the server answering the logout. */
			execute(() -> {
				try { loggingOut.json("/auth/logout", "{}"); return true; }
				catch (IOException ignored) { return false; }
			}, success -> {
				clearLogin();
				if (!success) Toast.makeText(this, "已退出本机登录。", Toast.LENGTH_SHORT).show();
			});
		});
	}

	/**
	 * The notification row of the current profile page, or null on any other page;
	 * refreshNotificationControl updates it in place.
	 */
	private Button notificationControl;

	/**
	 * Three labels: active, starting (the service holds this session but is not active yet), and
	 * off.
	 */
	private String notificationControlLabel() {
		if (ClassroomNotifications.active(client)) return "关闭课堂通知";
		/* A registered session that is not active yet is still starting. */
		if (client != null && ClassroomNotifications.currentSession() == client) return "正在开启课堂通知";
		return "开启课堂通知";
	}

	/**
	 * Requires the current password and an explicit consent box before closing the account. The
	 * returned receipt id is stored for the login page's status link, then the session is cleared.
	 */
	private void closureScreen() {
		heading("注销账号", "注销后无法恢复，请确认后再继续。");
		LinearLayout form = ui.card(content);
		ui.text(form, "你的姓名、文字反馈和上传素材将被清理。课堂汇总和其他成员的记录保留。注销后，该登录账号不能重新注册。",
				15, UiKit.INK, false);
		EditText password = ui.field(form, "closure-password", "当前密码",
				"请输入当前密码", true);
		CheckBox consent = new CheckBox(this);
		consent.setText("我已了解并同意注销账号");
		consent.setMinHeight(ui.dp(48));
		consent.setTag("closure-confirmed");
		form.addView(consent);
		button(form, "确认注销", true, () -> {
			if (!required(password)) return;
			if (!consent.isChecked()) {
				message("请先确认注销规则。", true);
				return;
			}
			String enteredPassword = password.getText().toString();
			execute(() -> new JSONObject(client.json("/me/closure", new JSONObject()
					.put("password", enteredPassword).put("confirmed", true).toString())),
					result -> {
						String receipt = result.optString("id");
						getPreferences(MODE_PRIVATE).edit()
								.putString("closure-receipt", receipt).apply();
						clearLogin();
						new MaterialAlertDialogBuilder(this)
								.setTitle("注销已受理")
								.setMessage("账号已停止使用，资料正在清理。你可以在登录页查看注销进度。")
								.setPositiveButton("知道了", null)
								.show();
					});
		});
		button(content, "返回我的", false, () -> navigate(Page.PROFILE));
	}

	/**
	 * The account no longer exists, so the status is read with a throwaway client. DONE and
	 * NEEDS_ATTENTION get their own texts; any other state is shown as still in progress.
	 */
	private void closureStatus(String receipt) {
		execute(() -> {
			/* The account is already closed, so the status is read with a throwaway client. */
			ApiClient anonymous = new ApiClient(server, "closure-check", "");
			return new JSONObject(anonymous.json("/auth/closure-status/" + receipt, null));
		}, result -> {
			String state = result.optString("state");
			String text = "DONE".equals(state) ? "账号注销和资料清理已完成。"
					: "NEEDS_ATTENTION".equals(state)
					? "账号已停止使用，部分资料清理需要管理员协助。请保留回执：\n" + receipt
					: "账号已停止使用，资料仍在清理中，请稍后查看。";
			new MaterialAlertDialogBuilder(this)
					.setTitle("注销进度")
					.setMessage(text)
					.setPositiveButton("知道了", null)
					.show();
		});
	}

	/**
	 * Runs only on a visible profile page with an attached control; the control is disabled while
	 * busy and while notifications are starting.
	 */
	private void refreshNotificationControl() {
		if (!foreground || page != Page.PROFILE || preview || client == null
				|| isDestroyed() || isFinishing()) return;
		if (notificationControl == null || !notificationControl.isAttachedToWindow()) return;
		String label = notificationControlLabel();
		notificationControl.setText(label);
		boolean enabled = !busy && !"正在开启课堂通知".equals(label);
		notificationControl.setEnabled(enabled);
		notificationControl.setAlpha(enabled ? 1f : .5f);
		TextView reason = content.findViewWithTag("classroom-notification-reason");
		if (reason != null) {
			reason.setText(ClassroomNotifications.stoppedReason(client));
			reason.setVisibility(reason.getText().length() == 0 ? View.GONE : View.VISIBLE);
		}
	}

	/**
	 * Changes the password in two steps. The current password is verified with the server after a
	 * pause in typing or when focus leaves the field, and only then are the new-password fields
	 * enabled. Saving signs out.
	 */
	private void passwordScreen() {
		heading("修改密码", "修改成功后，需要在所有设备重新登录。");
		LinearLayout form = ui.card(content);
		EditText current = ui.field(form, "oldPassword", "当前密码",
				"请输入当前密码", true);
		EditText next = ui.field(form, "newPassword", "新密码", "请设置新密码", true);
		passwordRequirements(form, next, () -> username);
		EditText confirm = ui.field(form, "confirmNewPassword",
				"确认新密码", "请再次输入新密码", true);
		watchConfirmation(next, confirm);
		/* The new-password fields stay locked until the current password is verified. */
		final boolean[] currentVerified = {false};
		final boolean[] currentCheckRunning = {false};
		final int[] currentCheckVersion = {0};
		final long[] currentCheckDeadline = {0L};
		// Captured so that checks and answers are ignored once the session changes.
		final ApiClient passwordSession = client;
		final Runnable[] checkCurrent = new Runnable[1];
		next.setEnabled(false);
		confirm.setEnabled(false);
		// Each edit invalidates any earlier verification and relocks the new fields. A check is
		// scheduled 700 ms later only for input of at least 8 characters.
		onEdit(current, () -> {
			currentCheckVersion[0]++;
			currentVerified[0] = false;
			next.setEnabled(false);
			confirm.setEnabled(false);
			ui.helper(current, "");
			/* Verification attempts give up after thirty seconds. */
			currentCheckDeadline[0] = SystemClock.uptimeMillis() + 30_000L;
			if (checkCurrent[0] != null) {
				notificationHandler.removeCallbacks(checkCurrent[0]);
				if (current.getText().toString().length() >= 8) {
					notificationHandler.postDelayed(checkCurrent[0], 700L);
				}
			}
		});
		checkCurrent[0] = () -> {
			// Removes duplicate posts, since the timer, the focus listener and stale answers can
			// all schedule this Runnable.
			notificationHandler.removeCallbacks(checkCurrent[0]);
			if (page != Page.PASSWORD || !current.isAttachedToWindow() || isDestroyed()
					|| isFinishing() || client != passwordSession
					|| passwordSession == null || currentVerified[0]
					|| currentCheckRunning[0] || preview
					|| current.getText().toString().isBlank()) return;
			if (SystemClock.uptimeMillis() >= currentCheckDeadline[0]) {
				ui.helper(current, "暂时无法验证，请重新输入当前密码后重试。");
				return;
			}
			// Another operation holds execute(), so the check retries every 200 ms until the
			// deadline.
			if (busy) {
				/* Wait for the running operation to finish. */
				notificationHandler.postDelayed(checkCurrent[0], 200L);
				return;
			}
			String checkedPassword = current.getText().toString();
			int version = currentCheckVersion[0];
			currentCheckRunning[0] = true;
			ui.helper(current, "正在验证当前密码…");
			execute(() -> passwordSession.json("/me/password/verify", TeachingScreen.object(
					"currentPassword", checkedPassword).toString()), result -> {
						currentCheckRunning[0] = false;
						/* An answer for older input is discarded and the check runs again. */
						if (page != Page.PASSWORD || !current.isAttachedToWindow()
								|| isFinishing() || client != passwordSession) return;
						// If the text changed while the request ran, the check runs again for the
						// new text instead of unlocking the fields.
						if (version != currentCheckVersion[0]
								|| !current.getText().toString().equals(checkedPassword)) {
							notificationHandler.post(checkCurrent[0]);
							return;
						}
						currentVerified[0] = true;
						ui.helper(current, "✓ 当前密码正确");
						next.setEnabled(true);
						confirm.setEnabled(true);
						next.requestFocus();
					}, error -> {
						currentCheckRunning[0] = false;
						if (page != Page.PASSWORD || !current.isAttachedToWindow()
								|| isFinishing() || client != passwordSession) return;
						if (version != currentCheckVersion[0]
								|| !current.getText().toString().equals(checkedPassword)) {
							notificationHandler.post(checkCurrent[0]);
							return;
						}
						/* A failed verification leaves the new-password fields locked. */
						ui.helper(current, "");
						ui.error(current, error);
					});
		};
		/* Verify when focus leaves the current-password field. */
		current.setOnFocusChangeListener((view, focused) -> {
			if (!focused && !currentCheckRunning[0]) {
				currentCheckDeadline[0] = SystemClock.uptimeMillis() + 30_000L;
				checkCurrent[0].run();
			}
		});
		button(form, "保存新密码", true, () -> {
			if (!currentVerified[0]) {
				current.clearFocus();
				ui.error(current, "请先验证当前密码");
				return;
			}
			// Verification is checked before the other rules, so an unverified password never
			// reaches the save request.
			if (previewOnly() || !required(current) || !required(next)
					|| !required(confirm) || !validNewPassword(next, username)) return;
			if (!next.getText().toString().equals(confirm.getText().toString())) {
				ui.error(confirm, "两次输入的新密码不一致"); return;
			}
			String currentPassword = current.getText().toString();
			String newPassword = next.getText().toString();
			// A successful change signs out locally, matching the heading's note that every device
			// must log in again.
			execute(() -> client.json("/me/password", new JSONObject()
					.put("oldPassword", currentPassword)
					.put("newPassword", newPassword).toString()), result -> {
						clearLogin();
						message("密码已修改，请重新登录。", false);
					});
		});
		// With a temporary password this page is the only reachable one, so it offers a logout
		// instead of the return button.
		if (client != null && client.passwordChangeRequired()) {
			message("请先修改临时密码，再进入课堂。", false);
			// As on the profile page, a failed server logout still signs out locally.
			button(content, "退出登录", false, () -> execute(() -> client.json("/auth/logout", "{}"),
					result -> clearLogin(), failure -> clearLogin()));
			return;
		}
		button(content, "返回我的", false, () -> navigate(Page.PROFILE));
	}

	/**
	 * Discards all session state: the saved login, pending notification work, the notification
	 * service, the alert, cached captures, the client, teaching data, scroll memory, queued
	 * refreshes and the capture state. It then shows the login page; navigate is skipped if this
	 * runs while busy.
	 */
	private void clearLogin() {
		if (savedLogin != null) savedLogin.clear();
		notificationPermissionClient = null;
		notificationFeedbackClient = null;
		notificationFeedbackOpening = null;
		notificationOfferShowing = false;
		/* Stop the notification service so it does not outlive the signed-out session. */
		ClassroomNotifications.stop(this);
		if (client != null) client.releaseNotifications();
		if (incomingDialog != null) { incomingDialog.dismiss(); incomingDialog = null; }
		incomingLessonId = -1;
		clearCaptureDir();
		client = null;
		teaching.reset();
		/* Scroll offsets are local navigation memory for the account that produced them. */
		scrollPositions.clear();
		renderedScrollScope = null;
		renderedScrollableContent = false;
		/* Drop queued page refreshes for the old session. */
		pageReader.getQueue().clear();
		preview = false;
		analysisLessonId = -1;
		analysisLessonName = "";
		selected = null;
		cameraOutput = null;
		requestKey = null;
		taskSummary = "尚未提交分析任务";
		analysisTasks = new JSONArray();
		analysisTasksLoaded = false;
		analysisTasksError = "";
		teacherInvitation = "";
		navigate(Page.LOGIN);
	}

	/**
	 * Deletes the files directly inside the capture directory; listFiles returns null when the
	 * directory does not exist.
	 */
	private void clearCaptureDir() {
		File[] files = new File(getCacheDir(), "capture").listFiles();
		if (files != null) for (File file : files) file.delete();
	}

	/**
	 * The report tab appears only for teachers.
	 */
	private void navigation() {
		LinearLayout nav = new LinearLayout(this);
		nav.setPadding(ui.dp(12), ui.dp(8), ui.dp(12), ui.dp(8));
		nav.setBackground(ui.navigationSurface());
		nav.setElevation(ui.dp(4));
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.setMargins(ui.dp(12), ui.dp(4), ui.dp(12), ui.dp(8));
		root.addView(nav, params);
		navigationItem(nav, "课堂", Page.CLASSROOM);
		navigationItem(nav, "互动", Page.INTERACTION);
		if (teacher) navigationItem(nav, "报告", Page.REPORT);
		navigationItem(nav, "我的", Page.PROFILE);
	}

	/**
	 * A tab also shows as active on its subpages: profile for groups and password, classroom for
	 * capture.
	 */
	private void navigationItem(LinearLayout parent, String label, Page destination) {
		boolean active = page == destination
				|| (destination == Page.PROFILE
				&& (page == Page.GROUPS || page == Page.PASSWORD))
				|| (destination == Page.CLASSROOM && page == Page.CAPTURE);
		Button item = ui.button(parent, label, active, () -> {
			/* Choosing a primary tab is also the way to leave its subpages. */
			boolean leavingCapture = page == Page.CAPTURE && destination == Page.CLASSROOM;
			// selectRoot returns whether the teaching layer moved to its root, so tapping the
			// current tab from inside a subview still navigates.
			boolean jump = switch (destination) {
				case CLASSROOM -> teaching.selectRoot("classroom");
				case INTERACTION -> teaching.selectRoot("interaction");
				case REPORT -> teaching.selectRoot("report");
				default -> false;
			};
			if (page != destination || jump) {
				navigate(destination);
				/* Leaving capture may have changed this class's data, so reload it. */
				if (leavingCapture) teaching.reload();
			}
		});
		item.setSelected(active);
		ui.navIcon(item, label, active);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
		params.setMargins(ui.dp(4), 0, ui.dp(4), 0);
		item.setLayoutParams(params);
	}

	/**
	 * In preview, it shows a sign-in notice and returns true so the caller stops.
	 */
	private boolean previewOnly() {
		if (!preview) return false;
		message("请先登录", false);
		return true;
	}

	/**
	 * Refreshes the profile toggle and resolves the pending feedback. When the service reaches the
	 * expected state, a success notice is shown; when it stopped for another session with a
	 * reason, that reason is shown as an error. A change of client or a switch to preview drops
	 * the expectation silently.
	 */
	private void notificationStateChanged() {
		refreshNotificationControl();
		/* Report the result once notifications reach the requested state, or once they stop with a reason. */
		if (notificationFeedbackOpening != null) {
			if (notificationFeedbackClient != client || preview) {
				notificationFeedbackOpening = null;
				return;
			}
			if (ClassroomNotifications.active(client) == notificationFeedbackOpening) {
				boolean opened = notificationFeedbackOpening;
				notificationFeedbackOpening = null;
				message(opened ? "课堂通知已开启" : "课堂通知已关闭", false);
			} else if (ClassroomNotifications.currentSession() != client
					&& !ClassroomNotifications.stoppedReason(client).isBlank()) {
				notificationFeedbackOpening = null;
				message(ClassroomNotifications.stoppedReason(client), true);
			}
		}
	}

	/**
	 * Each photo is written to the same cache file, so a new capture replaces the previous one;
	 * the intent grants the camera app read and write access to that URI.
	 */
	private void takePhoto() {
		try {
			File captures = new File(getCacheDir(), "capture");
			if (!captures.isDirectory() && !captures.mkdirs())
				throw new IOException("无法创建拍摄目录");
			cameraOutput = FileProvider.getUriForFile(this,
					getPackageName() + ".files", new File(captures, "classroom.jpg"));
			Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			camera.putExtra(MediaStore.EXTRA_OUTPUT, cameraOutput);
			camera.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
					| Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			startActivityForResult(camera, TAKE_PHOTO);
		} catch (IOException | ActivityNotFoundException | SecurityException
		         | IllegalArgumentException error) {
			// Any setup failure is shown with its message in the camera-unavailable text.
			message(getString(R.string.camera_unavailable,
					error.getMessage()), true);
		}
	}

	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Update results are handled by the updater first; when it claims the code, nothing else
		// runs.
		if (updater != null && updater.onActivityResult(requestCode)) return;
		if (resultCode != RESULT_OK || (requestCode != TAKE_PHOTO && requestCode != PICK_MEDIA)
				|| !signedIn()) return;
		// A camera result uses the stored output URI, since the camera may return no data; a
		// picker result uses the returned URI.
		selected = requestCode == TAKE_PHOTO
				? cameraOutput : data == null ? null : data.getData();
		// A new selection gets a new key, so only re-uploads of the same selection reuse one.
		requestKey = UUID.randomUUID().toString();
		render();
		message(selected == null ? "素材选择失败。" : "素材已选择，可以上传。",
				selected == null);
	}

	/**
	 * Without a failure handler, errors go to the teaching layer or the top notice.
	 */
	private <T> void execute(Work<T> work, Consumer<T> onSuccess) {
		execute(work, onSuccess, null);
	}

	/**
	 * Runs one piece of work on the worker thread while the UI is locked. A call made while busy
	 * is dropped silently. Both outcomes unlock the UI on the main thread before the handlers run,
	 * so a handler may start another operation; nothing runs after the activity is destroyed.
	 */
	private <T> void execute(Work<T> work, Consumer<T> onSuccess, Consumer<String> onFailure) {
		if (busy) return;
		busy = true;
		refreshLayout.setEnabled(false);
		/* Disable input while the operation runs. */
		controlStates.clear();
		disableControls(root);
		if (busyBar != null) busyBar.setVisibility(View.VISIBLE);
		showCancelButton();
		worker.execute(() -> {
			try {
				T result = work.execute();
				runOnUiThread(() -> {
					if (isDestroyed()) return;
					busy = false;
					hideCancelButton();
					if (busyBar != null) busyBar.setVisibility(View.GONE);
					refreshLayout.setRefreshing(false);
					refreshLayout.setEnabled(refreshablePage() && !preview);
					restoreControls();
					// Hides progress notices such as upload percentages before the success handler
					// shows its own message.
					status.setVisibility(View.GONE);
					onSuccess.accept(result);
				});
			} catch (IOException | JSONException | IllegalArgumentException
			         | SecurityException error) {
				runOnUiThread(() -> {
					if (isDestroyed()) return;
					busy = false;
					hideCancelButton();
					if (busyBar != null) busyBar.setVisibility(View.GONE);
					refreshLayout.setRefreshing(false);
					refreshLayout.setEnabled(refreshablePage() && !preview);
					restoreControls();
					// A cancelled upload reports the cancel instead of the exception it caused,
					// and the selection is kept for another try.
					if (uploadCancelled) {
						uploadCancelled = false;
						message("已取消上传，素材保留，可重新上传。", false);
						return;
					}
					String failure = ClientFailure.message(error);
					/* An expired session signs the user out. */
					if (client != null && error instanceof ApiClient.HttpFailure response
							&& response.status == 401) {
						clearLogin();
						message("登录已失效，请重新登录。", true);
						return;
					}
					/* Callers may handle the failure themselves. */
					if (onFailure != null) {
						onFailure.accept(failure);
					} else if (List.of(Page.CLASSROOM, Page.INTERACTION,
							Page.REPORT, Page.GROUPS).contains(page)
							&& teaching.failed(failure)) {
						/* The teaching screen shows the failure itself. */
					} else {
						message(failure, true);
					}
				});
			}
		});
	}

	/** Gives a cancelable operation a visible cancel button. */
	private void showCancelButton() {
		if (cancelAction == null) return;
		cancelButton = ui.button(root, "取消当前操作", false, () -> {
			Runnable action = cancelAction;
			cancelAction = null;
			if (action != null) action.run();
		});
		LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		layout.setMargins(ui.dp(24), 0, ui.dp(24), ui.dp(8));
		cancelButton.setLayoutParams(layout);
	}

	/**
	 * Also clears cancelAction, so the next operation shows no cancel button unless it sets a new
	 * action.
	 */
	private void hideCancelButton() {
		cancelAction = null;
		if (cancelButton != null) {
			root.removeView(cancelButton);
			cancelButton = null;
		}
	}

	/** Pages that support pull-to-refresh. */
	private boolean refreshablePage() {
		return List.of(Page.CLASSROOM, Page.CAPTURE, Page.REPORT, Page.INTERACTION, Page.GROUPS)
				.contains(page);
	}

	/** Reloads the data of the current page. */
	private void refreshCurrentPage() {
		if (page == Page.CAPTURE) loadAnalysisTasks();
		else teaching.reload();
	}

	/**
	 * Walks the tree depth-first, disabling and dimming each Button, EditText and Spinner after
	 * recording its previous state.
	 */
	private void disableControls(View parent) {
		if (parent instanceof Button || parent instanceof EditText
				|| parent instanceof Spinner) {
			/* Remember the previous state so an already disabled control stays disabled afterwards. */
			controlStates.put(parent, new ControlState(parent.isEnabled(), parent.getAlpha()));
			parent.setEnabled(false);
			parent.setAlpha(.5f);
		}
		if (parent instanceof ViewGroup group) {
			for (int i = 0; i < group.getChildCount(); i++) disableControls(group.getChildAt(i));
		}
	}

	/**
	 * Restores each recorded control, then re-derives the notification toggle, whose enabled state
	 * depends on notification state rather than on what was recorded.
	 */
	private void restoreControls() {
		controlStates.forEach((control, state) -> {
			control.setEnabled(state.enabled());
			control.setAlpha(state.alpha());
		});
		controlStates.clear();
		/* The notification control derives its enabled state from the current notification state. */
		refreshNotificationControl();
	}

	/**
	 * Shows a notice on the top line and hides it after 4.8 seconds for errors, 2.6 seconds
	 * otherwise; a new notice cancels the previous timer.
	 */
	private void message(String text, boolean error) {
		if (status == null) return;
		if (hideNotice != null) notificationHandler.removeCallbacks(hideNotice);
		status.setText(text);
		status.setTextColor(error ? 0xFFAA2938 : UiKit.BLUE);
		status.setBackgroundColor(error ? 0xFFFFEDE8 : UiKit.PALE);
		status.setVisibility(View.VISIBLE);
		TextView target = status;
		// The hide checks that status still refers to the same view, so a timer from before a
		// render cannot hide the new page's notice.
		hideNotice = () -> { if (status == target) target.setVisibility(View.GONE); };
		/* Errors need a longer reading window, but still should not occupy the top of the page forever. */
		notificationHandler.postDelayed(hideNotice, error ? 4800L : 2600L);
	}

	/**
	 * Delegates to goBack, the same path the Android 13 dispatcher uses.
	 */
	@Override public void onBackPressed() { goBack(); }

	/**
	 * Ignored while busy. Subpages return to their parent, a teaching page may step back within
	 * itself, other signed-in pages go to the classroom, and preview exits to login. On the
	 * classroom root a confirmation dialog closes the activity.
	 */
	private void goBack() {
		if (busy) return;
		if (page == Page.SETTINGS) {
			navigate(settingsOrigin);
		} else if (page == Page.REGISTER || page == Page.INVITATION) {
			teacherInvitation = "";
			navigate(Page.LOGIN);
		} else if (page == Page.PASSWORD || page == Page.CLOSURE) {
			navigate(Page.PROFILE);
		} else if (page == Page.CLASSROOM && teaching.back()) {
			/* The teaching layer handled the back step within the page. */
		} else if (page == Page.GROUPS) {
			teaching.selectRoot("classroom");
			navigate(teacher ? Page.CLASSROOM : Page.PROFILE);
		} else if (page == Page.CAPTURE) {
			teaching.selectRoot("classroom");
			navigate(Page.CLASSROOM);
			teaching.reload();
		} else if (signedIn() && page != Page.CLASSROOM) {
			teaching.selectRoot("classroom");
			navigate(Page.CLASSROOM);
		} else if (preview) {
			clearLogin();
		} else {
			new MaterialAlertDialogBuilder(this)
					.setTitle("要退出观课吗？")
					.setNegativeButton("取消", null)
					.setPositiveButton("退出", (d, which) -> finish())
					.show();
		}
	}

	/**
	 * Detaches from the notification service and releases the client's notifications only if the
	 * service is not still using this session. It then interrupts all three executors and clears
	 * every pending handler callback.
	 */
	@Override protected void onDestroy() {
		if (updater != null) updater.close();
		notificationPermissionClient = null;
		notificationFeedbackClient = null;
		notificationFeedbackOpening = null;
		ClassroomNotifications.removeStateObserver(notificationStateChanged);
		/* Release notifications unless the notification service still uses this session. */
		if (client != null && ClassroomNotifications.currentSession() != client) {
			client.releaseNotifications();
		}
		worker.shutdownNow();
		pageReader.shutdownNow();
		notificationWorker.shutdownNow();
		notificationHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	/**
	 * Every screen render() can build; teaching pages are drawn by TeachingScreen, the rest by
	 * this activity.
	 */
	private enum Page { LOGIN, INVITATION, REGISTER, SETTINGS, CLASSROOM, CAPTURE, PROFILE,
		PASSWORD, CLOSURE, REPORT, INTERACTION, GROUPS }
	/** Result of a login or a restored session. */
	private record LoginResult(ApiClient client, String role, String notice) {}
	/** A control's state before it was disabled. */
	private record ControlState(boolean enabled, float alpha) {}

	/**
	 * Work run by execute() on the worker thread; the checked exceptions it may throw are routed
	 * to the failure path.
	 */
	private interface Work<T> { T execute() throws IOException, JSONException; }
}
