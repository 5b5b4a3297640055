package com.valrenex.stubs.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.ViewDragHelper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.valrenex.stubs.server.ApiServer;
import com.valrenex.testing.TestSupport;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URI;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the device: starts the app under Robolectric as a phone would (the application class,
 * then the manifest's launcher activity), with the API server stand-in beside it, and takes typed
 * steps from standard input as a person's taps and keys. After each step it prints the top screen's
 * visible text. The steps are listed in README.md.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher
{
	/** An activity on the launcher's stack, and how it was started. */
	static class Entry
	{
		final ActivityController<? extends Activity> controller;
		final Intent intent;
		final boolean forResult;

		Entry(ActivityController<? extends Activity> controller, Intent intent, boolean forResult)
		{
			this.controller = controller;
			this.intent = intent;
			this.forResult = forResult;
		}

		Activity activity()
		{
			return controller.get();
		}
	}

	private final List<Entry> stack = new ArrayList<>();
	private Application app;
	private ApiServer server;
	/** The last activity started for a result outside the app, answered by `pick`. */
	private Intent outsideForResult;
	private Activity outsideCaller;
	private int startId;
	private int notificationsShown;

	public static void main(String[] args)
	{
		run(Launcher.class);
	}

	/** Runs a session class's test in Robolectric's sandbox, then ends the JVM, which app threads keep alive. */
	static void run(Class<?> session)
	{
		Result result = JUnitCore.runClasses(session);
		for (org.junit.runner.notification.Failure failure : result.getFailures())
			System.out.println(failure.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void session() throws Exception
	{
		boot();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		startActivity(launch, false);
		printScreen();
		settle(0);
		printScreen();

		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null; )
		{
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#"))
				continue;
			if (line.equals("quit"))
			{
				System.out.println("> " + line);
				break;
			}
			perform(line);
		}
		if (server != null)
			server.stop();
	}

	/**
	 * Starts the API server stand-in where the app's setting points (unless launcher.noServer is
	 * set), binds RoboSpice's services and declares the phone's other apps.
	 */
	void boot() throws Exception
	{
		app = RuntimeEnvironment.getApplication();
		int port = URI.create(app.getString(com.valrenex.tokknox.R.string.appconfig_server_base_url)).getPort();
		if (!Boolean.getBoolean("launcher.noServer"))
			server = new ApiServer(new File(System.getProperty("server.data", "stubs/server/data")), port).start();
		TestSupport.bindServices();
		addOutsideApps();
	}

	/** Prints the step and takes it, then lets the app settle and prints the screen. */
	void perform(String line) throws Exception
	{
		System.out.println("> " + line);
		try
		{
			if (step(line))
			{
				settle(0);
				printScreen();
			}
		}
		catch (Exception e)
		{
			System.out.println("! " + e);
		}
	}

	/** @return Whether the screen is to be printed after it. */
	private boolean step(String line) throws Exception
	{
		String[] words = line.split("\\s+", 3);
		String command = words[0];
		String arg = words.length > 1 ? line.substring(command.length()).trim() : "";
		switch (command)
		{
			case "screen":
				return true;
			case "tap":
				tap(findView(arg));
				return true;
			case "type":
			{
				View view = findView(words[1]);
				((EditText) view).setText(words.length > 2 ? words[2] : "");
				return true;
			}
			case "enter":
			{
				// The keyboard's action key: one editor action of the field's kind.
				TextView view = (TextView) findView(arg);
				view.requestFocus();
				int action = view.getImeOptions() & EditorInfo.IME_MASK_ACTION;
				view.onEditorAction(action != EditorInfo.IME_ACTION_UNSPECIFIED ? action : EditorInfo.IME_ACTION_DONE);
				return true;
			}
			case "back":
			{
				View root = topWindows().get(topWindows().size() - 1);
				// An open navigation drawer takes Back first, as DrawerLayout does on a device; settling slides it.
				DrawerLayout drawer = findDrawer(root);
				if (drawer != null)
				{
					drawer.closeDrawers();
					return true;
				}
				root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
				root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
				return true;
			}
			case "menu":
			{
				int id = idOf(arg);
				if (!shadowOf(top().activity()).clickMenuItem(id))
					System.out.println("! no menu item " + arg);
				return true;
			}
			case "wait":
				settle(arg.isEmpty() ? 3000 : Long.parseLong(arg));
				return true;
			case "shot":
				shot(new File(arg));
				System.out.println("saved " + arg);
				return false;
			case "start":
				startActivity(withExtras(new Intent().setClassName(app, words[1]), line, 2), false);
				return true;
			case "broadcast":
				app.sendBroadcast(withExtras(new Intent(words[1]), line, 2));
				return true;
			case "pick":
				pick(new File(arg));
				return true;
			case "notification":
			{
				List<Notification> all = notifications();
				Notification chosen = null;
				for (Notification n : all)
					if (arg.isEmpty() || describe(n).contains(arg))
						chosen = n;
				if (chosen == null || chosen.contentIntent == null)
					System.out.println("! no notification to open" + (arg.isEmpty() ? "" : " with " + arg));
				else
					chosen.contentIntent.send();
				return true;
			}
			case "server":
				System.out.println(server != null ? server.gson.toJson(server.data) : "no server");
				return false;
			default:
				System.out.println("! unknown step; steps: screen, tap, type, enter, back, menu, wait, shot, start, broadcast, pick, notification, server, quit");
				return false;
		}
	}

	/** Builds extras from words "key=value" (a string), "key:int=1", "key:long=1", "key:bool=true". */
	private static Intent withExtras(Intent intent, String line, int skip)
	{
		String[] words = line.split("\\s+");
		for (int i = skip; i < words.length; i++)
		{
			String[] kv = words[i].split("=", 2);
			if (kv.length < 2)
				continue;
			String key = kv[0];
			if (key.endsWith(":int"))
				intent.putExtra(key.substring(0, key.length() - 4), Integer.parseInt(kv[1]));
			else if (key.endsWith(":long"))
				intent.putExtra(key.substring(0, key.length() - 5), Long.parseLong(kv[1]));
			else if (key.endsWith(":bool"))
				intent.putExtra(key.substring(0, key.length() - 5), Boolean.parseBoolean(kv[1]));
			else
				intent.putExtra(key, kv[1]);
		}
		return intent;
	}

	//region Activities and services

	Entry top()
	{
		return stack.isEmpty() ? null : stack.get(stack.size() - 1);
	}

	private void startActivity(Intent intent, boolean forResult) throws Exception
	{
		Class<? extends Activity> cls;
		try
		{
			cls = resolve(intent);
		}
		catch (ClassNotFoundException e)
		{
			System.out.println("[started, but not in the build] " + describe(intent));
			return;
		}
		if (cls == null)
		{
			System.out.println("[outside] " + describe(intent));
			if (forResult)
			{
				outsideForResult = intent;
				outsideCaller = top() != null ? top().activity() : null;
			}
			return;
		}
		// Only FLAG_ACTIVITY_CLEAR_TASK and FLAG_ACTIVITY_CLEAR_TOP are followed. On a device,
		// other flags such as FLAG_ACTIVITY_SINGLE_TOP or FLAG_ACTIVITY_REORDER_TO_FRONT, and the
		// manifest's launchMode, also decide which instance is used. Here every start adds a new
		// instance, and CLEAR_TOP with SINGLE_TOP still destroys the matching activity instead of
		// passing it the intent through onNewIntent.
		if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0)
			while (!stack.isEmpty())
				destroy(stack.remove(stack.size() - 1));
		else if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0)
		{
			int found = -1;
			for (int i = 0; i < stack.size(); i++)
				if (stack.get(i).activity().getClass() == cls)
					found = i;
			while (found >= 0 && stack.size() > found)
				destroy(stack.remove(stack.size() - 1));
		}
		Entry below = top();
		// The activity below is paused, saved and stopped before the new one is created. On a
		// device it is paused first, the new activity is created and resumed, and only then is the
		// old one stopped.
		if (below != null && !below.activity().isFinishing())
			below.controller.pause().saveInstanceState(new Bundle()).stop();
		stack.add(new Entry(Robolectric.buildActivity(cls, intent).setup(), intent, forResult));
	}

	@SuppressWarnings("unchecked")
	private Class<? extends Activity> resolve(Intent intent) throws ClassNotFoundException
	{
		ComponentName component = intent.getComponent();
		if (component == null)
		{
			ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
			if (info == null || info.activityInfo == null || !app.getPackageName().equals(info.activityInfo.packageName))
				return null;
			component = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
		}
		if (!app.getPackageName().equals(component.getPackageName()))
			return null;
		return (Class<? extends Activity>) Class.forName(component.getClassName());
	}

	private void destroy(Entry entry)
	{
		Activity activity = entry.activity();
		if (!activity.isDestroyed())
		{
			activity.finish();
			entry.controller.pause().stop().destroy();
		}
	}

	/** Follows what the app did: activities started or finished, services started. */
	private boolean follow() throws Exception
	{
		boolean changed = false;
		Intent next;
		while ((next = shadowOf(app).getNextStartedActivity()) != null)
		{
			boolean forResult = false;
			Entry top = top();
			if (top != null)
			{
				ShadowActivity.IntentForResult pending = shadowOf(top.activity()).peekNextStartedActivityForResult();
				if (pending != null && pending.intent.filterEquals(next))
				{
					shadowOf(top.activity()).getNextStartedActivityForResult();
					forResult = true;
				}
			}
			startActivity(next, forResult);
			changed = true;
		}
		for (int i = stack.size() - 2; i >= 0; i--)
			if (stack.get(i).activity().isFinishing())
			{
				destroy(stack.remove(i));
				changed = true;
			}
		Entry top = top();
		if (top != null && top.activity().isFinishing())
		{
			stack.remove(stack.size() - 1);
			top.controller.pause();
			Entry below = top();
			if (below != null)
			{
				below.controller.restart();
				if (top.forResult)
				{
					ShadowActivity finished = shadowOf(top.activity());
					shadowOf(below.activity()).receiveResult(top.intent, finished.getResultCode(), finished.getResultIntent());
				}
				below.controller.resume();
			}
			else
				System.out.println("(the app has closed)");
			top.controller.stop().destroy();
			changed = true;
		}
		Intent service;
		while ((service = shadowOf(app).getNextStartedService()) != null)
		{
			startService(service);
			changed = true;
		}
		return changed;
	}

	@SuppressWarnings("unchecked")
	private void startService(Intent intent) throws ClassNotFoundException
	{
		ComponentName component = intent.getComponent();
		if (component == null)
		{
			ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
			if (info == null)
			{
				System.out.println("[outside service] " + describe(intent));
				return;
			}
			component = new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
		}
		Class<? extends Service> cls = (Class<? extends Service>) Class.forName(component.getClassName());
		// Each start builds a new service instance and runs onCreate and then onStartCommand.
		// Android keeps one instance per running service, so later starts reach onStartCommand of
		// that same instance without another onCreate. The launcher never stops or destroys these
		// services.
		Robolectric.buildService(cls, intent).create().startCommand(0, ++startId);
	}

	/**
	 * Declares the other apps of a phone (browser, viewer, e-mail, camera, gallery, settings) so that
	 * the app finds a handler; what is sent to them is printed, not followed.
	 */
	private void addOutsideApps() throws Exception
	{
		IntentFilter browser = new IntentFilter(Intent.ACTION_VIEW);
		browser.addCategory(Intent.CATEGORY_DEFAULT);
		browser.addCategory(Intent.CATEGORY_BROWSABLE);
		browser.addDataScheme("http");
		browser.addDataScheme("https");
		IntentFilter viewer = new IntentFilter(Intent.ACTION_VIEW);
		viewer.addCategory(Intent.CATEGORY_DEFAULT);
		viewer.addDataType("*/*");
		IntentFilter mail = new IntentFilter(Intent.ACTION_SENDTO);
		mail.addCategory(Intent.CATEGORY_DEFAULT);
		mail.addDataScheme("mailto");
		IntentFilter camera = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
		camera.addAction(MediaStore.ACTION_VIDEO_CAPTURE);
		camera.addCategory(Intent.CATEGORY_DEFAULT);
		IntentFilter gallery = new IntentFilter(Intent.ACTION_GET_CONTENT);
		gallery.addAction(Intent.ACTION_PICK);
		gallery.addCategory(Intent.CATEGORY_DEFAULT);
		gallery.addDataType("*/*");
		IntentFilter settings = new IntentFilter(android.provider.Settings.ACTION_SETTINGS);
		settings.addCategory(Intent.CATEGORY_DEFAULT);
		IntentFilter[] filters = {browser, viewer, mail, camera, gallery, settings};
		String[] names = {"Browser", "Viewer", "Mail", "Camera", "Gallery", "Settings"};
		for (int i = 0; i < filters.length; i++)
		{
			ComponentName component = new ComponentName("outside." + names[i].toLowerCase(), "outside." + names[i]);
			shadowOf(app.getPackageManager()).addActivityIfNotPresent(component);
			shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filters[i]);
		}
	}

	/** Answers the last activity started for a result outside the app with the file. */
	private void pick(File file) throws Exception
	{
		if (outsideForResult == null || outsideCaller == null)
		{
			System.out.println("! nothing asks for a file");
			return;
		}
		Intent result = new Intent();
		Uri output = outsideForResult.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		if (output != null && "file".equals(output.getScheme()))
			Files.copy(file.toPath(), new File(output.getPath()).toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		else
			result.setData(Uri.fromFile(file.getAbsoluteFile()));
		shadowOf(outsideCaller).receiveResult(outsideForResult, Activity.RESULT_OK, result);
		outsideForResult = null;
	}

	private static String describe(Intent intent)
	{
		StringBuilder s = new StringBuilder(intent.toString());
		if (intent.getData() != null)
			s.append("\n    data = ").append(intent.getDataString());
		Bundle extras = intent.getExtras();
		if (extras != null)
			for (String key : extras.keySet())
			{
				Object value = extras.get(key);
				if (value instanceof String[])
					value = java.util.Arrays.toString((String[]) value);
				if (value instanceof Intent)
					value = describe((Intent) value);
				s.append("\n    ").append(key).append(" = ").append(value);
			}
		return s.toString();
	}

	private List<Notification> notifications()
	{
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(manager).getAllNotifications();
	}

	private static String describe(Notification notification)
	{
		Bundle extras = notification.extras;
		return extras.getCharSequence(Notification.EXTRA_TITLE) + " / " + extras.getCharSequence(Notification.EXTRA_TEXT);
	}

	//endregion

	//region Waiting

	/**
	 * Runs the main looper and lets background threads work in 50 ms steps, until about 300 ms pass
	 * with nothing due, nothing changed and no app thread busy (at most about 10 s), and at least
	 * minimumMs.
	 */
	private void settle(long minimumMs) throws Exception
	{
		long start = SystemClock.uptimeMillis();
		long realStart = System.currentTimeMillis();
		int quiet = 0;
		while (System.currentTimeMillis() - realStart < Math.max(10000, minimumMs + 5000))
		{
			shadowOf(Looper.getMainLooper()).idle();
			boolean changed = runSlides();
			changed |= follow();
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			changed |= follow();
			boolean busy = changed || !shadowOf(Looper.getMainLooper()).isIdle() || appThreadBusy();
			quiet = busy ? 0 : quiet + 1;
			if (quiet >= 6 && System.currentTimeMillis() - realStart >= minimumMs)
				break;
		}
	}

	/**
	 * Runs each drawer slide that has been started to its end, frame by frame, as the display's draw
	 * passes do on a device.
	 * @return Whether a drawer moved.
	 */
	private boolean runSlides()
	{
		boolean moved = false;
		for (View root : topWindows())
			for (DrawerLayout drawer : drawers(root, new ArrayList<DrawerLayout>()))
				for (String field : new String[]{"mLeftDragger", "mRightDragger"})
				{
					ViewDragHelper dragger = ReflectionHelpers.getField(drawer, field);
					for (int i = 0; i < 100 && dragger.getViewDragState() == ViewDragHelper.STATE_SETTLING; i++)
					{
						drawer.computeScroll();
						shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
						moved = true;
					}
				}
		return moved;
	}

	private static boolean appThreadBusy()
	{
		for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet())
		{
			Thread t = e.getKey();
			if (t == Thread.currentThread() || t.isDaemon())
				continue;
			StackTraceElement[] trace = e.getValue();
			// An idle selector, such as the server stand-in's dispatcher, waits in native code.
			if (trace.length > 0 && trace[0].getClassName().startsWith("sun.nio.ch.") && trace[0].getMethodName().equals("wait"))
				continue;
			boolean sleeping = trace.length > 0 && trace[0].getClassName().equals("java.lang.Thread") && trace[0].getMethodName().startsWith("sleep");
			if (t.getState() == Thread.State.RUNNABLE || sleeping)
				return true;
		}
		return false;
	}

	//endregion

	//region Windows and views

	/** @return The root views of the top activity's window and of every window above it. */
	private List<View> topWindows()
	{
		Object global = ReflectionHelpers.callStaticMethod(android.view.WindowManagerGlobal.class, "getInstance");
		List<View> views = new ArrayList<>(ReflectionHelpers.<List<View>>getField(global, "mViews"));
		List<View> result = new ArrayList<>();
		View decor = top() != null ? top().activity().getWindow().getDecorView() : null;
		int from = decor != null ? views.indexOf(decor) : -1;
		for (int i = Math.max(from, 0); i < views.size(); i++)
			if (views.get(i).isShown() || i == from)
				result.add(views.get(i));
		return result;
	}

	private void printScreen()
	{
		Entry top = top();
		if (top == null)
		{
			System.out.println("(no screen)");
			return;
		}
		System.out.println("== " + top.activity().getClass().getName());
		for (View root : topWindows())
		{
			if (root != top.activity().getWindow().getDecorView())
				System.out.println("-- window");
			print(root, "  ");
		}
		List<Notification> all = notifications();
		for (int i = notificationsShown; i < all.size(); i++)
			System.out.println("-- notification: " + describe(all.get(i)));
		notificationsShown = all.size();
		Toast toast = ShadowToast.getLatestToast();
		if (toast != null)
		{
			System.out.println("-- toast: " + ShadowToast.getTextOfLatestToast());
			ShadowToast.reset();
		}
	}

	private void print(View view, String indent)
	{
		if (view.getVisibility() != View.VISIBLE || !onScreen(view))
			return;
		String id = idName(view);
		String label = null;
		if (view instanceof TextView)
		{
			TextView tv = (TextView) view;
			CharSequence text = tv.getText();
			if (view instanceof EditText)
				label = "[" + text + "]" + (text.length() == 0 && tv.getHint() != null ? " (" + tv.getHint() + ")" : "")
						+ (tv.getError() != null ? " !" + tv.getError() : "");
			else if (text.length() > 0)
				label = text.toString();
			if (view instanceof Checkable)
				label = (((Checkable) view).isChecked() ? "[x] " : "[ ] ") + (label != null ? label : "");
		}
		else if (view instanceof Checkable)
			label = ((Checkable) view).isChecked() ? "[x]" : "[ ]";
		else if (view instanceof WebView)
			label = "(web page " + ((WebView) view).getUrl() + ")";
		else if (view instanceof ImageView && view.getContentDescription() != null)
			label = "(" + view.getContentDescription() + ")";
		if (label != null)
			System.out.println(indent + label.replace("\n", "\n" + indent) + (id != null ? "  #" + id : ""));
		if (view instanceof ViewGroup)
		{
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++)
				print(group.getChildAt(i), indent);
		}
	}

	/** @return False for a view laid out wholly outside its window, such as a closed drawer. */
	private static boolean onScreen(View view)
	{
		return view.getWidth() == 0 || view.getGlobalVisibleRect(new Rect());
	}

	private String idName(View view)
	{
		int id = view.getId();
		if (id == View.NO_ID || (id >>> 24) == 0)
			return null;
		try
		{
			return view.getResources().getResourceEntryName(id);
		}
		catch (android.content.res.Resources.NotFoundException e)
		{
			return null;
		}
	}

	private int idOf(String name)
	{
		int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
		if (id == 0)
			id = app.getResources().getIdentifier(name, "id", "android");
		if (id == 0)
			throw new IllegalArgumentException("no id " + name);
		return id;
	}

	/** Finds a shown view by its text, then its id name, then a text that contains it; top window first. */
	private View findView(String what)
	{
		List<View> windows = topWindows();
		for (int pass = 0; pass < 3; pass++)
			for (int i = windows.size() - 1; i >= 0; i--)
			{
				View found = find(windows.get(i), what, pass);
				if (found != null)
					return found;
			}
		throw new IllegalArgumentException("nothing shown matches " + what);
	}

	private View find(View view, String what, int pass)
	{
		if (!view.isShown() || !onScreen(view))
			return null;
		if (pass == 0 && view instanceof TextView && ((TextView) view).getText().toString().equals(what))
			return view;
		if (pass == 1 && what.equals(idName(view)))
			return view;
		if (pass == 2 && view instanceof TextView && ((TextView) view).getText().toString().contains(what))
			return view;
		if (pass != 1 && view.getContentDescription() != null && view.getContentDescription().toString().equals(what))
			return view;
		if (view instanceof ViewGroup)
		{
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++)
			{
				View found = find(group.getChildAt(i), what, pass);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	private static List<DrawerLayout> drawers(View view, List<DrawerLayout> found)
	{
		if (view instanceof DrawerLayout)
			found.add((DrawerLayout) view);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				drawers(((ViewGroup) view).getChildAt(i), found);
		return found;
	}

	/** @return An open drawer in the window, or null. */
	private static DrawerLayout findDrawer(View root)
	{
		for (DrawerLayout drawer : drawers(root, new ArrayList<DrawerLayout>()))
			if (drawer.isDrawerOpen(Gravity.START) || drawer.isDrawerOpen(Gravity.END))
				return drawer;
		return null;
	}

	/** A real touch at the view's centre, sent to its window; a view not laid out is clicked. */
	private static void tap(View view)
	{
		if (view.getWidth() == 0 || view.getHeight() == 0)
		{
			view.performClick();
			return;
		}
		int[] at = new int[2];
		view.getLocationInWindow(at);
		float x = at[0] + view.getWidth() / 2f;
		float y = at[1] + view.getHeight() / 2f;
		View root = view.getRootView();
		// A device draws each frame before it takes a touch; some views (a drawer's scrim) keep
		// their state from the last draw.
		root.draw(new Canvas(Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888)));
		long now = SystemClock.uptimeMillis();
		MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
		MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0);
		root.dispatchTouchEvent(down);
		root.dispatchTouchEvent(up);
		down.recycle();
		up.recycle();
	}

	private void shot(File file) throws Exception
	{
		android.util.DisplayMetrics metrics = app.getResources().getDisplayMetrics();
		Bitmap bitmap = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.BLACK);
		for (View root : topWindows())
		{
			if (root.getLayoutParams() instanceof WindowManager.LayoutParams)
			{
				WindowManager.LayoutParams lp = (WindowManager.LayoutParams) root.getLayoutParams();
				if ((lp.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0)
					canvas.drawColor(Color.argb((int) (lp.dimAmount * 255), 0, 0, 0));
			}
			int[] at = new int[2];
			root.getLocationOnScreen(at);
			canvas.save();
			canvas.translate(at[0], at[1]);
			root.draw(canvas);
			canvas.restore();
		}
		try (OutputStream out = new FileOutputStream(file))
		{
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	//endregion
}
