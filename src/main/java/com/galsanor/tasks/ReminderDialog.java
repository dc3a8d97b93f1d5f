/*
 * Dialog that edits one ReminderData in place: each wheel, text field and check box writes
 * straight into that object as it changes. The layout has a time panel and an advanced panel that
 * swap visibility. OK and Back hand the object to OnReminderUpdateListener.onSaveReminder, and
 * Delete hands it to onDeleteReminder. Ringtone picking is delegated to the listener, which must
 * start the picker and pass its result Intent to the given OnRingtoneChosenCallback.
 */
package com.galsanor.tasks;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.kankan.wheel.widget.OnWheelChangedListener;
import com.kankan.wheel.widget.WheelView;
import com.galsanor.tasks.db.DataHelper.ReminderData;
import com.galsanor.tasks.reminder.TimeHourWheelAdapter;
import com.galsanor.tasks.reminder.TimeMinuteWheelAdapter;

public class ReminderDialog extends Dialog {
	
	/**
	 * Implemented by the caller: save and delete receive the same object the dialog has been
	 * editing, and onRequestRingtoneActivity must start the given intent and later pass its result
	 * to the callback, since a Dialog does not receive activity results itself.
	 */
	public interface OnReminderUpdateListener {
		void onSaveReminder(ReminderDialog dialog, ReminderData reminder);
		void onDeleteReminder(ReminderDialog dialog, ReminderData reminder);
		void onRequestRingtoneActivity(Intent intent, OnRingtoneChosenCallback callback);
	}
	
	/**
	 * The implementation built in onStart reads EXTRA_RINGTONE_PICKED_URI from the intent it is
	 * given.
	 */
	public interface OnRingtoneChosenCallback {
		void onRingtoneChosen(Intent intent);
	}

	private Context context;
	private OnReminderUpdateListener listener;
	/**
	 * Edited in place by the controls; not null after the constructor.
	 */
	private ReminderData reminder;
	
	public ReminderDialog(Context context, OnReminderUpdateListener listener, ReminderData reminder) {
		super(context);
		this.context = context;
		this.listener = listener;
		this.reminder = reminder;
		// A null reminder becomes a new one set one hour ahead on the hour, wrapping past
		// midnight: at 23:40 the hour is (23 + 1) % 24 = 0, so 00:00.
		if(this.reminder == null) {
			this.reminder = new ReminderData();
			this.reminder.hour = (Util.nowTime().hour + 1) % 24;
			this.reminder.minute = 0;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		// Must come before setContentView, because window features cannot be requested once
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.reminder_dialog);
		
		// In landscape the dialog is widened to the full screen width.
		if(context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			WindowManager.LayoutParams params = getWindow().getAttributes();
		    params.width = WindowManager.LayoutParams.FILL_PARENT;
		    getWindow().setAttributes(params);
		}
		
		final RelativeLayout timeLayout = (RelativeLayout)findViewById(R.id.ReminderTimeLayout);

		final WheelView hour = (WheelView)findViewById(R.id.ReminderHourWheel);
		final WheelView minute = (WheelView)findViewById(R.id.ReminderMinuteWheel);
		Button showAdvanced = (Button)findViewById(R.id.ReminderShowAdvanced);
		final ScrollView advancedLayout = (ScrollView)findViewById(R.id.ReminderAdvancedScrollview);
		final EditText dueDateOffset = (EditText)findViewById(R.id.ReminderDueDateOffset);
		final CheckBox customizeNotification = (CheckBox)findViewById(R.id.ReminderCustomizeNotification);
		final CheckBox cnAutoSnooze = (CheckBox)findViewById(R.id.ReminderCNAutoSnooze);
		final EditText cnSnoozeMinutes = (EditText)findViewById(R.id.ReminderCNSnoozeMinutes);
		final TextView cnSnoozeMinuteLabel = (TextView)findViewById(R.id.ReminderCNSnoozeMinuteLabel);
		final CheckBox cnUseRingtone = (CheckBox)findViewById(R.id.ReminderCNUseRingtone);
		final Button cnChooseRingtone = (Button)findViewById(R.id.ReminderCNChooseRingtone);
		final CheckBox cnVibrate = (CheckBox)findViewById(R.id.ReminderCNVibrate);
		final CheckBox cnLed = (CheckBox)findViewById(R.id.ReminderCNLed);
		
		//Setup time wheels
		hour.setCyclic(true);
		// The wheel index is stored as the 24-hour value, so index 13 is hour 13 whatever the
		// labels show; the adapter receives the negation of is24HourFormat to pick its labels.
		hour.setViewAdapter(new TimeHourWheelAdapter(context, !UserPrefs.is24HourFormat()));
		hour.addChangingListener(new OnWheelChangedListener() {
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				reminder.hour = newValue;
			}
		});
		hour.setCurrentItem(reminder.hour);
		
		minute.setCyclic(true);
		// The wheel index is stored unchanged as the minute, so position n must stand for minute
		// n.
		minute.setViewAdapter(new TimeMinuteWheelAdapter(context));
		minute.addChangingListener(new OnWheelChangedListener() {
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				reminder.minute = newValue;
			}
		});
		minute.setCurrentItem(reminder.minute);
		
		// A text watcher sees typing from soft keyboards too, which send no key events.
		dueDateOffset.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				String str = s.toString();
				// An empty field counts as 0, so clearing it gives an offset of 0 rather than a
				// parse error.
				if(Util.empty(str)) str = "0";
				reminder.dueDateOffset = Integer.parseInt(str);
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});
		// Set after the watcher is attached, so this initial text also passes through it and
		// writes the same value back.
		dueDateOffset.setText("" + reminder.dueDateOffset);
		
		// Swaps panels; the advanced panel is left again through DialogAdvancedOK or Back.
		showAdvanced.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				advancedLayout.setVisibility(View.VISIBLE);
				timeLayout.setVisibility(View.GONE);
			}
		});
		
		//Setup advanced scrollview.
		advancedLayout.setVisibility(View.GONE);
		
		customizeNotification.setChecked(reminder.customizeNotification);
		customizeNotification.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				reminder.customizeNotification = isChecked;
				// All six notification options follow the customize box, and their stored values
				// are kept while they are disabled.
				cnAutoSnooze.setEnabled(reminder.customizeNotification);
				cnSnoozeMinutes.setEnabled(reminder.customizeNotification);
				cnUseRingtone.setEnabled(reminder.customizeNotification);
				cnChooseRingtone.setEnabled(reminder.customizeNotification);
				cnVibrate.setEnabled(reminder.customizeNotification);
				cnLed.setEnabled(reminder.customizeNotification);
			}
		});
		
		// The check-change listener fires only on changes, so the enabled state is also applied
		// once here from the stored value.
		cnAutoSnooze.setEnabled(reminder.customizeNotification);
		cnSnoozeMinutes.setEnabled(reminder.customizeNotification);
		cnUseRingtone.setEnabled(reminder.customizeNotification);
		cnChooseRingtone.setEnabled(reminder.customizeNotification);
		cnVibrate.setEnabled(reminder.customizeNotification);
		cnLed.setEnabled(reminder.customizeNotification);
		
		cnAutoSnooze.setChecked(reminder.cnAutoSnooze);
		cnAutoSnooze.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				reminder.cnAutoSnooze = isChecked;
				// The snooze minutes field and its label show only while auto-snooze is checked.
				cnSnoozeMinutes.setVisibility(reminder.cnAutoSnooze ? View.VISIBLE : View.GONE);
				cnSnoozeMinuteLabel.setVisibility(reminder.cnAutoSnooze ? View.VISIBLE : View.GONE);
			}
		});
		cnSnoozeMinutes.setVisibility(reminder.cnAutoSnooze ? View.VISIBLE : View.GONE);
		cnSnoozeMinuteLabel.setVisibility(reminder.cnAutoSnooze ? View.VISIBLE : View.GONE);
		
		cnSnoozeMinutes.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				String str = s.toString();
				// Same empty-as-0 rule as the due-date offset.
				if(Util.empty(str)) str = "0";
				reminder.cnSnoozeMinutes = Integer.parseInt(str);
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});
		cnSnoozeMinutes.setText("" + reminder.cnSnoozeMinutes);
		
		cnUseRingtone.setChecked(reminder.cnUseRingtone);
		cnUseRingtone.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				reminder.cnUseRingtone = isChecked;
				// The choose button needs the ringtone option on and UserPrefs.isLite() false;
				// hiding it keeps cnRingtonePath as it was.
				cnChooseRingtone.setVisibility(reminder.cnUseRingtone && !UserPrefs.isLite() ? View.VISIBLE : View.GONE);
			}
		});
		cnChooseRingtone.setVisibility(reminder.cnUseRingtone && !UserPrefs.isLite() ? View.VISIBLE : View.GONE);
		final OnRingtoneChosenCallback ringtoneChosenListener = new OnRingtoneChosenCallback() {
			public void onRingtoneChosen(Intent data) {
				// A null picked URI is stored as an empty path, which the chooser below treats as
				// unset.
				Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
				
				if(uri == null) {
					reminder.cnRingtonePath = "";
				} else {
					reminder.cnRingtonePath = uri.toString();
				}

			}
		};
		cnChooseRingtone.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
				intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALL);
				intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Choose Ringtone");
				
				String uri = reminder.cnRingtonePath;
				// With no path of its own, the picker starts on the app-wide sound from UserPrefs,
				// passing the system default notification URI as its fallback argument.
				if(Util.empty(uri)) {
					intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(UserPrefs.getRingtoneSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))));
				} else {
					intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(uri));
				}
				
				// The path is saved only if the listener starts the picker and calls
				// ringtoneChosenListener with the result.
				listener.onRequestRingtoneActivity(intent, ringtoneChosenListener);
			}
		});
		
		cnVibrate.setChecked(reminder.cnVibrate);
		cnVibrate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				reminder.cnVibrate = isChecked;
			}
		});
		
		cnLed.setChecked(reminder.cnLed);
		cnLed.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				reminder.cnLed = isChecked;
			}
		});
		
		setDialogButtonListeners();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	private void setDialogButtonListeners() {
		// Saves through the listener, then closes.
		findViewById(R.id.DialogOK).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				listener.onSaveReminder(ReminderDialog.this, reminder);
				cancel();
			}
		});
		
		// Cancel only closes: edits made so far are already written into the reminder object, so
		// nothing is rolled back.
		findViewById(R.id.DialogCancel).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				cancel();
			}
		});
		
		// Hands over the reminder as edited, then closes.
		findViewById(R.id.ReminderDelete).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				listener.onDeleteReminder(ReminderDialog.this, reminder);
				cancel();
			}
		});
		
		// Returns from the advanced panel to the time panel without saving.
		findViewById(R.id.DialogAdvancedOK).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				findViewById(R.id.ReminderTimeLayout).setVisibility(View.VISIBLE);
				findViewById(R.id.ReminderAdvancedScrollview).setVisibility(View.GONE);
			}
		});
	}
	
	@Override
	public void onBackPressed() {
		// A hidden time panel means the advanced panel is showing, so Back first returns to the
		// time panel; from the time panel Back saves and closes, unlike Cancel.
		if(findViewById(R.id.ReminderTimeLayout).getVisibility() == View.GONE) {
			findViewById(R.id.ReminderTimeLayout).setVisibility(View.VISIBLE);
			findViewById(R.id.ReminderAdvancedScrollview).setVisibility(View.GONE);
		} else {
			listener.onSaveReminder(this, reminder);
			cancel();
		}
	}
}
