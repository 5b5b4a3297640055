package com.valrenex.stubs.launcher;

import android.app.Application;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;

import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.SpiceService;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.valrenex.testing.TestSupport;
import com.valrenex.tokknox.R;
import com.valrenex.tokknox.calendar.model.Event;
import com.valrenex.tokknox.dashboard.HomeFragment;
import com.valrenex.tokknox.media.MediaType;
import com.valrenex.tokknox.messaging.model.Attachment;
import com.valrenex.tokknox.messaging.model.Message;
import com.valrenex.tokknox.messaging.robospice.MessagingApiService;
import com.valrenex.tokknox.messaging.robospice.request.DeleteMessagesRequest;
import com.valrenex.tokknox.messaging.robospice.request.GetMessageRequest;
import com.valrenex.tokknox.messaging.robospice.request.NewMessageRequest;
import com.valrenex.tokknox.messaging.robospice.request.UpdateReadStatusRequest;
import com.valrenex.tokknox.notification.NewMessageBroadcast;
import com.valrenex.tokknox.ui.AlertDialogFragment;
import com.valrenex.tokknox.ui.ConfirmSignOutDialog;
import com.valrenex.tokknox.ui.NetworkErrorDialogFragment;
import com.valrenex.tokknox.ui.SimpleErrorDialog;
import com.valrenex.tokknox.users.UserFormatter;
import com.valrenex.tokknox.users.model.Group;
import com.valrenex.tokknox.users.model.Organization;
import com.valrenex.tokknox.users.model.Session;
import com.valrenex.tokknox.users.model.User;
import com.valrenex.tokknox.users.robospice.UserApiService;
import com.valrenex.tokknox.users.robospice.UsersSourceService;
import com.valrenex.tokknox.users.robospice.request.GetGroupsRequest;
import com.valrenex.tokknox.users.robospice.request.GetOrgUsersRequest;
import com.valrenex.tokknox.users.robospice.request.GetUserOrgsRequest;
import com.valrenex.tokknox.users.robospice.request.SignInOrgRequest;
import com.valrenex.tokknox.utils.gson.GsonFactory;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * A short example of the core's parts that the app does not start (J16 direct messages, J17 users
 * and groups, J19 the dashboard home, J20 the common dialogs), doing a calling app's part on the
 * launcher's device with the API server stand-in. Arguments: login, password, recipient (a user or
 * group id), a file to attach and the message text. The command is in README.md.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CoreExample
{
	/** The caller's screen: it hosts the home and the dialogs, and prints what the dialogs tell it. */
	public static class Host extends FragmentActivity implements AlertDialogFragment.OnClickListener,
			SimpleErrorDialog.DismissalListener, ConfirmSignOutDialog.DecisionListener
	{
		@Override
		public void onClick(AlertDialogFragment dlg, int whichBtn)
		{
			told("alert button " + whichBtn);
		}

		@Override
		public void onDismiss(DialogFragment dlg)
		{
			told("error dismissed");
		}

		@Override
		public void onSwitchOrganization(ConfirmSignOutDialog dlg)
		{
			told("switch organization");
		}

		@Override
		public void onSettings(ConfirmSignOutDialog dlg)
		{
			told("settings");
		}

		@Override
		public void onSignOut(ConfirmSignOutDialog dlg)
		{
			told("sign out");
		}

		private static void told(String what)
		{
			System.out.println("[host was told] " + what);
		}
	}

	private Launcher device;
	private Application app;

	public static void main(String[] args)
	{
		// The session runs in Robolectric's sandbox, which loads its own copy of this class.
		System.setProperty("coreExample.args", String.join("\n", args));
		Launcher.run(CoreExample.class);
	}

	@Test
	public void example() throws Exception
	{
		String[] args = System.getProperty("coreExample.args", "").split("\n");
		if (args.length < 5)
		{
			System.out.println("Arguments: login password recipient-id file text");
			return;
		}
		device = new Launcher();
		device.boot();
		app = RuntimeEnvironment.getApplication();
		SpiceManager userApi = started(UserApiService.class);
		SpiceManager usersSource = started(UsersSourceService.class);
		SpiceManager messaging = started(MessagingApiService.class);
		try
		{
			TestSupport.signIn(args[0], args[1], null);
			Organization org = TestSupport.run(userApi, new GetUserOrgsRequest(app)).get(0);
			Session.setCurrent(app, TestSupport.run(userApi, new SignInOrgRequest(org.getId())));
			System.out.println("Signed into " + org.getName());
			device.perform("start " + Host.class.getName());

			System.out.println("## J17 users and groups");
			for (User user : TestSupport.run(usersSource, new GetOrgUsersRequest(app)))
				System.out.println("user " + user.getUserId() + ": " + UserFormatter.formatName(user));
			boolean toGroup = false;
			for (Group group : TestSupport.run(usersSource, new GetGroupsRequest(app)))
			{
				System.out.println("group " + group.getId() + ": " + group.getDisplayName());
				toGroup |= group.getId().equals(args[2]);
			}

			System.out.println("## J16 direct messages");
			List<Attachment> parts = Arrays.asList(text(String.join(" ", Arrays.copyOfRange(args, 4, args.length))),
					file(args[3]), event(org.getName()));
			Message sent = TestSupport.run(messaging, toGroup ? NewMessageRequest.newMessageToGroup(args[2], parts)
					: NewMessageRequest.newMessageToUser(args[2], parts));
			Message message = TestSupport.run(messaging, new GetMessageRequest(sent.getId()));
			print(message);
			Set<String> ids = Collections.singleton(sent.getId());
			for (boolean read : new boolean[] {true, false})
			{
				System.out.println((read ? "marked read: " : "marked unread: ") + TestSupport.run(messaging, new UpdateReadStatusRequest(ids, read)));
				System.out.println("read: " + TestSupport.run(messaging, new GetMessageRequest(sent.getId())).isRead());
			}
			System.out.println("deleted: " + TestSupport.run(messaging, new DeleteMessagesRequest(ids)));
			NewMessageBroadcast.send(app, message);
			device.perform("screen");

			System.out.println("## J19 the dashboard home");
			Host host = (Host) device.top().activity();
			HomeFragment home = HomeFragment.newInstance(org.getExtras().dashboard);
			host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, home).commit();
			device.perform("screen");
			System.out.println("(turns to the organization browser page)");
			((ViewPager) home.getView().findViewById(com.valrenex.tokknox.coreui.R.id.pager)).setCurrentItem(1, false);
			device.perform("screen");
			host.getSupportFragmentManager().beginTransaction().remove(home).commit();

			System.out.println("## J20 the common dialogs");
			for (int button : new int[] {R.string.dialog_delete_recurring_event_positive_button,
					R.string.dialog_delete_recurring_event_neutral_button, android.R.string.cancel})
				showAndTap(AlertDialogFragment.newInstance(R.string.dialog_delete_recurring_event_title,
						R.string.dialog_delete_recurring_event_messsage, R.string.dialog_delete_recurring_event_positive_button,
						R.string.dialog_delete_recurring_event_neutral_button, android.R.string.cancel), app.getString(button));
			showAndTap(SimpleErrorDialog.newInstance(R.string.dialog_simple_error_message_unknown_error),
					app.getString(R.string.dialog_simple_error_positive_button));
			showAndTap(new NetworkErrorDialogFragment(), app.getString(R.string.dialog_network_error_positive_button));
			for (String choice : app.getResources().getStringArray(R.array.dialog_sign_out_choices))
				showAndTap(ConfirmSignOutDialog.newInstance("Leave " + org.getName() + "?", true), choice);
		}
		catch (SpiceException e)
		{
			// The server's answer, such as an unknown recipient.
			System.out.println("! " + (e.getCause() != null ? e.getCause().getMessage() : e.getMessage()));
		}
	}

	private SpiceManager started(Class<? extends SpiceService> service)
	{
		SpiceManager mgr = new SpiceManager(service);
		mgr.start(app);
		return mgr;
	}

	private void showAndTap(DialogFragment dialog, String choice) throws Exception
	{
		dialog.show(((FragmentActivity) device.top().activity()).getSupportFragmentManager(), "dialog");
		device.perform("screen");
		device.perform("tap " + choice);
	}

	private static Attachment text(String text)
	{
		Attachment att = new Attachment();
		att.setType(Attachment.Type.TEXT);
		att.setText(text);
		return att;
	}

	private static Attachment file(String path)
	{
		Attachment att = new Attachment();
		att.setType(MediaType.IMAGE);
		Attachment.Info info = new Attachment.Info();
		info.setFileName(path);
		info.setFormat(StringUtils.substringAfterLast(path, "."));
		att.setInfo(info);
		return att;
	}

	/** An invitation to a briefing tomorrow, as the calendar's event. */
	private static Attachment event(String location)
	{
		Event event = new Event();
		event.title = "Briefing";
		event.startTime = DateTime.now().plusDays(1).withTime(9, 0, 0, 0);
		event.endTime = event.startTime.plusHours(1);
		event.location = location;
		Attachment att = new Attachment();
		att.setType(Attachment.Type.CALENDAR);
		att.setText(GsonFactory.obtain().toJson(event));
		return att;
	}

	private static void print(Message message)
	{
		System.out.println("message " + message.getId() + " from " + message.getSenderId() + " to " + message.getRecipientId()
				+ " in " + message.getOrgId() + ", read: " + message.isRead());
		for (Attachment att : message.getAttachments())
			System.out.println("  " + att.getType() + ": " + (att.getInfo() != null ? att.getInfo().getFileName() : att.getText()));
	}
}
