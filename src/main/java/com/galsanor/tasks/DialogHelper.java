/*
 * Builds the dashboard's managed dialogs and handles their results. createDialog maps an id to a
 * private builder. Unless that builder installs its own dismiss listener, createDialog adds one
 * that removes the cached instance, so the next showDialog rebuilds it from current data. A
 * new-task draft (parent, list, name, due date, notes, color, repeat, reminders) lives in static
 * fields; the new-task dialog and its helper dialogs read and write it, and static references to
 * the draft's views let the helpers refresh its labels. Quick-edit dialogs instead read and write
 * the selected task through DBLocalUtils, then call the activity's onSelectedTaskChange. Account
 * dialogs add, confirm or remove accounts and start syncs through ServerSync, including a web
 * sign-in whose code is exchanged for tokens on a background thread.
 */
package com.galsanor.tasks;

import android.accounts.Account;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.Settings;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.text.method.TextKeyListener;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.api.client.googleapis.extensions.android.accounts.GoogleAccountManager;
import com.galsanor.tasks.adapter2.TaskListAdapter;
import com.galsanor.tasks.db.DBLocalUtils;
import com.galsanor.tasks.db.DBQueries;
import com.galsanor.tasks.db.DataHelper;
import com.galsanor.tasks.db.TaskProvider;
import com.galsanor.tasks.reminder.ReminderManager;
import com.galsanor.tasks.sync2.ServerSync;
import com.galsanor.tasks.widget2.WidgetPrefs;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Every field here is static, so an instance carries no state of its own. An instance exists only
 * to be handed to DatePickerDialog or CalendarDialog as the date callback, and its methods then
 * write the shared new-task draft.
 */
public class DialogHelper implements DatePickerDialog.OnDateSetListener, CalendarDialog.OnDateChosenListener {
   /**
    * Dialog ids passed to the activity's showDialog and removeDialog and routed back to
    * createDialog. The activity caches one dialog per id, so the values must stay distinct. They
    * are not declared in numeric order, and the switch in createDialog is keyed on these values.
    */
   public static final int UPDATE_DETAILS = 10;
   public static final int ABOUT = 12;
   public static final int EULA = 13;
   public static final int INTRODUCTION = 16;
   public static final int CHOOSE_SORT_ORDER = 22;
   public static final int QUICK_EDIT_NAME = 25;
   public static final int QUICK_EDIT_DUE_DATE = 26;
   public static final int QUICK_EDIT_REPEAT = 27;
   public static final int QUICK_EDIT_NOTES = 29;
   public static final int CONFIRM_TASK_DELETE = 15;
   public static final int CONFIRM_CLEAR_LIST_COMPLETED = 31;
   public static final int SYNC_ERROR = 33;
   public static final int CONVERTING_NEW_API = 35;
   public static final int GENERIC_MESSAGE = 36;
   public static final int NON_SYSTEM_ACCOUNT = 37;
   public static final int LOAD_PREFS_BACKUP = 38;
   public static final int ACCOUNT_WEBVIEW = 44;
   public static final int QUICK_EDIT_COLOR = 48;
   public static final int CHOOSE_ACCOUNT = 11;
   public static final int CHOOSE_EDIT_LIST = 6;
   public static final int CHOOSE_LIST = 23;
   public static final int CONFIRM_ACCOUNT_DELETE = 4;
   public static final int CONFIRM_CLEAR_ALL_COMPLETED = 21;
   public static final int CONFIRM_LIST_DELETE = 30;
   public static final int DELETE_OFFLINE_LIST = 32;
   public static final int FILTERING = 43;
   public static final int NEW_LIST_NAME = 7;
   public static final int NEW_SUBTASK = 34;
   public static final int NEW_TASK = 8;
   public static final int NEW_TASK_COLOR = 47;
   public static final int NEW_TASK_DUE_DATE = 17;
   public static final int NEW_TASK_LIST = 20;
   public static final int NEW_TASK_NOTES = 18;
   public static final int NEW_TASK_REPEAT = 19;
   public static final int REMINDER_CHOOSE_NEW_TASK = 39;
   public static final int REMINDER_CHOOSE_SELECTED_TASK = 40;
   public static final int REMINDER_DETAIL = 41;
   public static final int REPEAT_WEEKDAYS = 46;
   public static final int REQUIRES_CUSTOM_ORDER = 24;
   /**
    * Parent task of the draft: -1 for a top-level task, otherwise the selected task id set by the
    * NEW_SUBTASK case. createTask reads it to pick the list. It is not reset after creation, so
    * Create Another keeps adding subtasks under the same parent.
    */
   private static long newTaskParent = -1L;
   /**
    * List the draft will be created in. dialogNewTask picks it through its fallback chain and the
    * list picker overwrites it. createTask ignores it for subtasks.
    */
   private static long newTaskListId = -1L;
   /**
    * Draft due date as a Julian day number; zero or below means no date. It is set through
    * setNewTaskDate, the Tomorrow and 1 Week buttons, or assertNewTaskDueDateSet.
    */
   private static int newTaskDateJulian = 0;
   /**
    * Name put into the name field when the new-task dialog is built; callers fill it with
    * setNewTaskName before NEW_TASK is shown.
    */
   private static String newTaskName = null;
   private static String newTaskNotes = null;
   /**
    * Draft color, set by dialogTaskColor with a negative task id. clearNewTaskDialog does not
    * reset it, so a chosen color carries over to the next draft.
    */
   private static int newTaskColor = 0;
   /**
    * Draft reminders, written to the new task only in createTask. The index in this list is what
    * orderInTask refers to when a draft reminder is edited or deleted.
    */
   private static ArrayList<DataHelper.ReminderData> newTaskReminders = new ArrayList<>();
   /**
    * Draft repeat settings; repeatDays above zero means the task repeats. Its taskId is only
    * filled in by createTask, once the task exists.
    */
   private static DataHelper.RepeatData newTaskRepeatData = new DataHelper.RepeatData();
   /**
    * Views of the most recently built new-task dialog, kept so helper dialogs and date callbacks
    * can update its labels. The refresh methods skip a null button. clearNewTaskDialog writes to
    * the name view without a check, and it is reached only through dialogNewTask's listeners,
    * after these are set.
    */
   private static EditText newTaskNameView = null;
   private static Button newTaskListButton = null;
   private static Button newTaskDateButton = null;
   private static Button newTaskRepeatButton = null;
   private static Button newTaskReminderButton = null;
   /**
    * Results of the last token exchange in dialogAccountWebview. They are written on its
    * background thread and read on that same thread right after. The refresh token is null when
    * the reply has none.
    */
   private static String newAccountAccessToken = "";
   private static String newAccountRefreshToken = "";
   private static String newAccountEmail = "";
   /**
    * Week-day bit mask shared by the two repeat dialogs and dialogRepeatWeekDays; bit i is the day
    * getDayOfWeekString receives as i + 1. The start value 127 has the low seven bits set, so
    * every day is selected. Each repeat dialog overwrites it from its RepeatData when built.
    */
   private static int repeatWeekDays = 127;
   /**
    * Tells the filtering dialog's dismiss listener whether its Cancel button closed it. Any other
    * way of closing leaves it false, so the settings are saved.
    */
   private static boolean wasDialogCancelled = false;

   /**
    * Drops the cached instances of the listed ids. Ids not listed here, such as the new-task
    * dialog (NEW_TASK, NEW_SUBTASK), keep their instance.
    */
   public static void removeAllDialogs(DashboardActivity activity) {
      // All removals share one try, so if one call throws, the ids after it keep their cached
      // dialogs; the failure is only logged.
      try {
         activity.removeDialog(CONFIRM_ACCOUNT_DELETE);

         activity.removeDialog(CHOOSE_EDIT_LIST);
         activity.removeDialog(NEW_LIST_NAME);

         activity.removeDialog(CONFIRM_TASK_DELETE);

         activity.removeDialog(CONFIRM_CLEAR_ALL_COMPLETED);
         activity.removeDialog(CHOOSE_SORT_ORDER);
         activity.removeDialog(CHOOSE_LIST);
         activity.removeDialog(REQUIRES_CUSTOM_ORDER);

         activity.removeDialog(QUICK_EDIT_NAME);
         activity.removeDialog(QUICK_EDIT_NOTES);
         activity.removeDialog(QUICK_EDIT_COLOR);

         activity.removeDialog(QUICK_EDIT_DUE_DATE);
         activity.removeDialog(QUICK_EDIT_REPEAT);
         activity.removeDialog(REMINDER_DETAIL);

         activity.removeDialog(CONFIRM_LIST_DELETE);
         activity.removeDialog(CONFIRM_CLEAR_LIST_COMPLETED);
         activity.removeDialog(DELETE_OFFLINE_LIST);

         activity.removeDialog(SYNC_ERROR);
         activity.removeDialog(NON_SYSTEM_ACCOUNT);

         activity.removeDialog(REMINDER_CHOOSE_NEW_TASK);
         activity.removeDialog(REMINDER_CHOOSE_SELECTED_TASK);
         activity.removeDialog(REMINDER_DETAIL);

         activity.removeDialog(FILTERING);
         activity.removeDialog(REPEAT_WEEKDAYS);
      } catch (Exception e) {
         Dbg.log("DialogHelper.removeAllDialogs", e);
      }
   }

   /**
    * Builds the dialog for an id; the id values match the public constants. NEW_SUBTASK returns
    * null without a selected task, and GENERIC_MESSAGE and NON_SYSTEM_ACCOUNT return null without
    * args, so then no dialog is shown.
    */
   public static Dialog createDialog(int id, Bundle args, final DashboardActivity activity) {
      // Stays null for an id with no case here or when a case's condition fails; the activity then
      // shows nothing.
      Dialog result = null;
      boolean customDismissListener = false;
      // NEW_TASK, NEW_SUBTASK, CHOOSE_SORT_ORDER and FILTERING set their own dismiss listener, so
      // customDismissListener stops the generic one below from replacing it.
      switch(id) {
         case CONFIRM_ACCOUNT_DELETE:
            result = dialogConfirmAccountDelete(activity);
            break;
         case CHOOSE_EDIT_LIST:
            result = dialogChooseEditList(activity);
            break;
         case NEW_LIST_NAME:
            result = dialogNewListName(activity);
            break;
         case NEW_TASK:
            // -1 means a top-level task. NEW_SUBTASK sets the selected task as parent instead, and the
            // same builder makes a subtask dialog.
            newTaskParent = -1;
            customDismissListener = true;
            result = dialogNewTask(activity);
            break;
         case UPDATE_DETAILS:
            result = dialogUpdateDetails(activity);
            break;
         case CHOOSE_ACCOUNT:
            result = dialogChooseAccount(activity);
            break;
         case ABOUT:
            result = dialogAbout(activity);
            break;
         case EULA:
            result = dialogEula(activity);
            break;
         case CONFIRM_TASK_DELETE:
            result = dialogConfirmTaskDelete(activity);
            break;
         case INTRODUCTION:
            result = dialogIntroduction(activity);
            break;
         case NEW_TASK_DUE_DATE:
            result = dialogNewTaskDueDate(activity);
            break;
         case NEW_TASK_NOTES:
            result = dialogNewTaskNotes(activity);
            break;
         case NEW_TASK_REPEAT:
            result = dialogNewTaskRepeat(activity);
            break;
         case NEW_TASK_LIST:
            result = dialogNewTaskList(activity);
            break;
         case CONFIRM_CLEAR_ALL_COMPLETED:
            result = dialogConfirmClearCompleted(activity);
            break;
         case CHOOSE_SORT_ORDER:
            // The dashboard passes itself both as the activity whose prefs are used and as the
            // dialog host, with no widget prefs, which selects the non-widget path.
            result = dialogChooseSortOrder(activity, null, false, activity);
            customDismissListener = true;
            break;
         case CHOOSE_LIST:
            result = dialogChooseList(activity);
            break;
         case REQUIRES_CUSTOM_ORDER:
            result = dialogRequiresCustomOrder(activity);
            break;
         case QUICK_EDIT_NAME:
            result = dialogQuickEditName(activity);
            break;
         case QUICK_EDIT_DUE_DATE:
            result = dialogQuickEditDueDate(activity);
            break;
         case QUICK_EDIT_REPEAT:
            result = dialogQuickEditRepeat(activity);
            break;
         case QUICK_EDIT_NOTES:
            result = dialogQuickEditNotes(activity);
            break;
         case CONFIRM_LIST_DELETE:
            result = dialogConfirmListDelete(activity);
            break;
         case CONFIRM_CLEAR_LIST_COMPLETED:
            result = dialogConfirmClearListCompleted(activity);
            break;
         case DELETE_OFFLINE_LIST:
            result = dialogDeleteOfflineList(activity);
            break;
         case SYNC_ERROR:
            result = dialogSyncError(activity);
            break;
         case NEW_SUBTASK:
            // Without a selected task there is no parent, so no dialog is built.
            if(activity.selectedTaskId > -1L) {
               newTaskParent = activity.selectedTaskId;
               customDismissListener = true;
               result = dialogNewTask(activity);
            }
            break;
         case CONVERTING_NEW_API:
            result = dialogConvertingNewAPI(activity);
            break;
         case GENERIC_MESSAGE:
            if(args != null) {
               String title = args.getString("title");
               String message = args.getString("message");
               result = dialogGenericMessage(activity, title, message);
            }
            break;
         case NON_SYSTEM_ACCOUNT:
            if(args != null) {
               String accountName = args.getString("accountName");
               result = dialogNonSystemAccount(activity, accountName);
            }
            break;
         case LOAD_PREFS_BACKUP:
            result = dialogLoadPrefsBackup(activity);
            break;
         case REMINDER_CHOOSE_NEW_TASK:
            // With draft reminders present the user first picks one or Add. Otherwise the detail
            // dialog opens straight away for a fresh reminder. orderInTask -1 marks a reminder not
            // yet in any list, and taskId -1 ties it to the draft instead of a stored task.
            if(newTaskReminders != null && newTaskReminders.size() > 0) {
               result = dialogSelectReminderNewTask(activity);
            } else {
               activity.selectedReminder = new DataHelper.ReminderData();
               activity.selectedReminder.orderInTask = -1;
               activity.selectedReminder.taskId = -1L;
               result = dialogReminderDetail(activity);
            }
            break;
         case REMINDER_CHOOSE_SELECTED_TASK:
            long reminderTaskId = activity.selectedTaskId;
            // The selected task's stored reminders decide the same choice: a list when there are
            // any, otherwise straight to a new reminder bound to that task id.
            DataHelper.ReminderData[] selectedReminders = DBLocalUtils.getAllTaskReminders(reminderTaskId);
            if(selectedReminders != null && selectedReminders.length > 0) {
               result = dialogSelectReminder(activity, selectedReminders, reminderTaskId);
            } else {
               activity.selectedReminder = new DataHelper.ReminderData();
               activity.selectedReminder.orderInTask = -1;
               activity.selectedReminder.taskId = reminderTaskId;
               result = dialogReminderDetail(activity);
            }
            break;
         case REMINDER_DETAIL:
            result = dialogReminderDetail(activity);
            break;
         case FILTERING:
            result = dialogFiltering(activity);
            customDismissListener = true;
            break;
         case ACCOUNT_WEBVIEW:
            result = dialogAccountWebview(activity);
            break;
         case REPEAT_WEEKDAYS:
            result = dialogRepeatWeekDays(activity);
            break;
         case NEW_TASK_COLOR:
            // A task id of -1 makes the color picker write the draft color; QUICK_EDIT_COLOR
            // passes the selected task instead.
            result = dialogTaskColor(activity, -1L);
            break;
         case QUICK_EDIT_COLOR:
            result = dialogTaskColor(activity, activity.selectedTaskId);
      }

      // Dismissing removes the dialog from the activity's cache. The next showDialog with this id
      // therefore calls createDialog again and reads current data instead of reusing stale views.
      if(!customDismissListener && result != null) {
         result.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
               activity.removeDialog(id);
            }
         });
      }

      return result;
   }

   private static Dialog dialogChooseAccount(final DashboardActivity activity) {
      // accountNames and accountNamesWithAuto are filled in step, so index which in the click
      // listener maps a shown label back to its plain lowercased email. Device accounts come
      // first, then stored accounts not already listed.
      final ArrayList<String> accountNames = new ArrayList<>();
      ArrayList<String> accountNamesWithAuto = new ArrayList<>();
      Account[] accounts = (new GoogleAccountManager(activity)).getAccounts();

      int i;
      for(i = 0; i < accounts.length; ++i) {
         accountNames.add(accounts[i].name.toLowerCase(Locale.US));
         accountNamesWithAuto.add(accounts[i].name.toLowerCase(Locale.US));
      }

      String offlineAccountEmail = activity.getString(R.string.offline_task_account_email);
      Cursor accountsCursor = DBQueries.getAccountsQuery();

      while(accountsCursor.moveToNext()) {
         String email = accountsCursor.getString(accountsCursor.getColumnIndex("email")).toLowerCase(Locale.US);
         // Both sides are lowercased with the US locale, so an email stored with different case is
         // not listed twice. The offline account is never offered.
         if(!accountNames.contains(email) && !Util.equalNoCase(email, offlineAccountEmail)) {
            accountNames.add(email);
            // Accounts that were not added automatically are marked with an asterisk
            if(accountsCursor.getInt(accountsCursor.getColumnIndex("automatic")) <= 0) {
               accountNamesWithAuto.add("* " + email);
            } else {
               accountNamesWithAuto.add(email);
            }
         }
      }

      accountsCursor.close();
      // An account starts checked when the local database has an id for its email, whether the
      // account came from the device or from the database.
      boolean[] activeAccounts = new boolean[accountNames.size()];

      for(i = 0; i < accountNames.size(); ++i) {
         if(DBLocalUtils.getAccountId(accountNames.get(i)) != -1L) {
            activeAccounts[i] = true;
         } else {
            activeAccounts[i] = false;
         }
      }

      DialogInterface.OnMultiChoiceClickListener listener = new DialogInterface.OnMultiChoiceClickListener() {
         public void onClick(DialogInterface dialog, int which, boolean isChecked) {
            String accountEmail = accountNames.get(which).toLowerCase(Locale.US);
            // Checking an account that is not active adds it and starts a full manual sync.
            // Unchecking does not delete at once: it stores the id and opens the confirmation.
            // CHOOSE_ACCOUNT is removed first, so when it is shown again it is rebuilt with the
            // new checked states.
            if(isChecked) {
               if(!DBLocalUtils.isAccountActive(DBLocalUtils.getAccountId(accountEmail))) {
                  long accountId = DBLocalUtils.addAccount(accountEmail, true);
                  ServerSync.syncAccount(accountId, ServerSync.SyncType.FULL_MANUAL, activity, activity, activity.syncStatusHandler);
               }
            } else {
               activity.accountToDeleteId = DBLocalUtils.getAccountId(accountEmail);
               activity.removeDialog(CHOOSE_ACCOUNT);
               activity.showDialog(CONFIRM_ACCOUNT_DELETE);
            }

         }
      };
      AlertDialog.Builder builder = new AlertDialog.Builder(activity);
      builder.setTitle("Accounts").setCancelable(true).setPositiveButton("OK", new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int id) {
            dialog.cancel();
         }
      }).setNeutralButton("System Settings", new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int id) {
            Intent settingsIntent = new Intent(Settings.ACTION_SETTINGS);
            activity.startActivity(settingsIntent);
         }
      }).setNegativeButton("Add Account", new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int id) {
            activity.showDialog(ACCOUNT_WEBVIEW);
         }
      });
      // With no accounts at all, a message replaces the list, since there would be nothing to
      // check.
      if(accountNames.isEmpty()) {
         builder.setMessage("No accounts found.\n\nAdd one in the system settings Accounts screen.");
      } else {
         builder.setMultiChoiceItems(accountNamesWithAuto.toArray(new String[0]), activeAccounts, listener);
      }

      AlertDialog pickAccountDialog = builder.create();
      pickAccountDialog.setCancelable(true);
      pickAccountDialog.setCanceledOnTouchOutside(true);
      return pickAccountDialog;
   }

   private static Dialog dialogConfirmAccountDelete(final DashboardActivity activity) {
      // accountToDeleteId is set by the account chooser before this dialog is shown, and both
      // buttons reset it to -1 after use. The email is lowercased only for display.
      String email = DBLocalUtils.getAccountEmail(activity.accountToDeleteId).toLowerCase(Locale.getDefault());
      String message = "Are you sure you want to delete '" + email + "' from Google Tasks Organizer?" + "\n\n" + "Note: Your Google account will not be changed, " + "and you can add this account again to " + "Google Tasks Organizer at any time, " + "but you will lose any unsynced tasks.";
      AlertDialog.Builder builder = new AlertDialog.Builder(activity);
      builder.setMessage(message).setIcon(R.drawable.warning).setTitle("Confirm Delete").setCancelable(true).setPositiveButton("Delete", new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int id) {
            activity.removeAccountConfirmed(activity.accountToDeleteId);
            activity.accountToDeleteId = -1L;
            dialog.cancel();
         }
      }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int id) {
            activity.accountToDeleteId = -1L;
            dialog.cancel();
         }
      });
      AlertDialog alert = builder.create();
      return alert;
   }

   private static Dialog dialogChooseEditList(final DashboardActivity activity) {
      Cursor taskLists = DBQueries.getAllListsQuery();
      // manageCursor ties the cursor to the activity's lifecycle, so the adapter's cursor is not
      // closed here.
      activity.manageCursor(taskLists);
      SimpleCursorAdapter taskListAdapter = new SimpleCursorAdapter(activity, R.layout.dialog_list_account, taskLists, new String[]{"name", "email"}, new int[]{R.id.ListNameText, R.id.ListEmailText});
      DialogInterface.OnClickListener listListener = new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int which) {
            // The clicked position is mapped to a list id through a fresh copy of the same query,
            // which relies on both cursors returning lists in the same order. The steps then
            // switch the dashboard into edit-list mode for that list: save it, clear the
            // selection, update the header, rebuild the list and scroll to the top.
            activity.setDisplayListId(DBLocalUtils.getListIdByPosition(DBQueries.getAllListsQuery(), which));
            activity.saveDisplayList();
            activity.listMode = TaskListAdapter.LISTMODE_EDIT_LIST;
            activity.setSelectedTask(-1L);
            activity.updateListButton();
            activity.showListModeStatusBar();
            activity.createTaskList();
            activity.scrollToTop();
         }
      };
      AlertDialog.Builder builder = new AlertDialog.Builder(activity);
      builder.setTitle("Edit Lists").setCancelable(true).setPositiveButton("New\nList", new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int id) {
            activity.showDialog(NEW_LIST_NAME);
            dialog.cancel();
         }
      }).setNeutralButton("Clear All Completed", new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int id) {
            activity.showDialog(CONFIRM_CLEAR_ALL_COMPLETED);
            dialog.cancel();
         }
      }).setNegativeButton("Cancel\n", new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int id) {
            dialog.cancel();
         }
      }).setAdapter(taskListAdapter, listListener);
      AlertDialog pickList = builder.create();
      return pickList;
   }

   /**
    * The keyboard Done action and the Create button do the same work. The Done action must remove
    * NEW_LIST_NAME itself because it gets no DialogInterface.
    */
   private static Dialog dialogNewListName(final DashboardActivity activity) {
      LinearLayout listLayout = new LinearLayout(activity);
      final EditText listNameView = new EditText(activity);
      TextView accountTextView = new TextView(activity);
      final Spinner accountSpinner = new Spinner(activity);
      listLayout.setOrientation(LinearLayout.VERTICAL);
      accountTextView.setText("Account:");
      // The label keeps its space but is not shown.
      accountTextView.setVisibility(View.INVISIBLE);
      Cursor accountsCursor = DBQueries.getAccountsQuery();
      activity.manageCursor(accountsCursor);
      SimpleCursorAdapter selectedAccountAdapter = new SimpleCursorAdapter(activity, android.R.layout.simple_spinner_item, accountsCursor, new String[]{"email"}, new int[]{android.R.id.text1});
      selectedAccountAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
      accountSpinner.setAdapter(selectedAccountAdapter);
      // The account spinner starts on the account that owns the quick-add list. The position is
      // found by scanning a second copy of the accounts query, in the same order as the spinner's
      // adapter.
      accountSpinner.setSelection(DBLocalUtils.getAccountPosition(DBQueries.getAccountsQuery(), DBLocalUtils.getListAccountId(UserPrefs.getQuickAddListId())));
      listNameView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
         public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            String listName = ((EditText)v).getText().toString();
            // An empty name does nothing and the dialog stays open. Otherwise the list is added to
            // the spinner's account and made the display list, and the new-task dialog opens for
            // its first task. A send-only sync is then started for that account.
            if(!Util.empty(listName)) {
               long selectedAccountId = DBLocalUtils.getAccountIdByPosition(DBQueries.getAccountsQuery(), accountSpinner.getSelectedItemPosition());
               // Choosing the offline account also turns on the pref that shows offline lists.
               if(Util.equalNoCase(activity.getString(R.string.offline_task_account_email), DBLocalUtils.getAccountEmail(selectedAccountId))) {
                  UserPrefs.setShowOfflineLists(true);
               }

               // The display list must be set before NEW_TASK opens, because the new-task dialog
               // takes its list from the list on display.
               activity.setDisplayListId(DBLocalUtils.addList(listName, selectedAccountId));
               activity.onListChanged();
               activity.showDialog(NEW_TASK);
               ServerSync.syncAccountSendOnly(selectedAccountId, activity, activity, activity.syncStatusHandler);
               TaskProvider.notifyChange(activity);
               activity.removeDialog(NEW_LIST_NAME);
            }

            // The action is consumed in every case, even for an empty name, so the keyboard's
            // default handling of Done does not run.
            return true;
         }
      });
      listNameView.setKeyListener(new TextKeyListener(TextKeyListener.Capitalize.WORDS, false));
      listNameView.setImeOptions(EditorInfo.IME_ACTION_DONE);
      listLayout.addView(listNameView);
      listLayout.addView(accountTextView);
      listLayout.addView(accountSpinner);
      AlertDialog.Builder builder = new AlertDialog.Builder(activity);
      builder.setTitle("New List Name").setCancelable(true).setPositiveButton("Create List", new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int id) {
            String listName = listNameView.getText().toString();
            // The button path repeats the Done path step for step but ends with cancel. Cancel
            // dismisses the dialog and lets createDialog's dismiss listener remove NEW_LIST_NAME.
            if(!Util.empty(listName)) {
               long selectedAccountId = DBLocalUtils.getAccountIdByPosition(DBQueries.getAccountsQuery(), accountSpinner.getSelectedItemPosition());
               if(Util.equalNoCase(activity.getString(R.string.offline_task_account_email), DBLocalUtils.getAccountEmail(selectedAccountId))) {
                  UserPrefs.setShowOfflineLists(true);
               }

               activity.setDisplayListId(DBLocalUtils.addList(listName, selectedAccountId));
               activity.onListChanged();
               activity.showDialog(NEW_TASK);
               ServerSync.syncAccountSendOnly(selectedAccountId, activity, activity, activity.syncStatusHandler);
               TaskProvider.notifyChange(activity);
               dialog.cancel();
            }

         }
      }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int id) {
            activity.hideKeyboard((Dialog)dialog, listNameView, true);
            dialog.cancel();
         }
      }).setView(listLayout);
      Dialog dialog = builder.create();
      activity.showKeyboard(dialog, listNameView);
      return dialog;
   }

   /**
    * Web addresses become links. Text is white on 25% black (alpha 64).
    */
   public static TextView linkedTextView(String sourceText, int sourcePadding, Activity activity) {
      TextView result = new TextView(activity);
      result.setAutoLinkMask(Linkify.WEB_URLS);
      result.setText(sourceText);
      result.setBackgroundColor(Color.argb(64, 0, 0, 0));
      result.setTextColor(Color.WHITE);
      // The size of 16 is in scaled pixels, the unit setTextSize uses by default. The padding is
      // applied to all four sides in pixels.
      result.setTextSize(16.0F);
      result.setPadding(sourcePadding, sourcePadding, sourcePadding, sourcePadding);
      return result;
   }

   public static ScrollView scrollify(View source, Activity activity) {
      ScrollView result = new ScrollView(activity);
      // With fading off the scrollbar stays visible.
      result.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
      result.setScrollbarFadingEnabled(false);
      result.addView(source);
      return result;
   }

   public static Dialog dialogUpdateDetails(final Activity activity) {
      String details = DashboardActivity.UPDATE_DETAILS + "\n\nFor help visit gtohelp.acme-apps.example\n";
      // The pref is read once at build time, so the button label and the action it takes both
      // follow the state as it was when the dialog was built.
      final boolean updateDetailsPref = UserPrefs.getShowUpdateDetails();
      AlertDialog.Builder updateDetails = new AlertDialog.Builder(activity);
      updateDetails.setView(scrollify(linkedTextView(details, 10, activity), activity)).setIcon(UserPrefs.iconResource()).setTitle("GTO " + Util.getVersionName(activity) + " Details").setCancelable(true).setPositiveButton("OK", new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int id) {
            dialog.cancel();
         }
      }).setNegativeButton("Turn " + (updateDetailsPref?"Off":"On") + " Update Details", new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int id) {
            if(updateDetailsPref) {
               UserPrefs.turnOffUpdateDetails();
            } else {
               UserPrefs.turnOnUpdateDetails();
            }

            // Only a PrefsActivity host is reloaded, so its screen shows the changed setting;
            // other hosts are left as they are.
            if(activity instanceof PrefsActivity) {
               ((PrefsActivity)activity).reloadActivity();
            }

            dialog.cancel();
         }
      });
      AlertDialog alert = updateDetails.create();
      return alert;
   }

   public static Dialog dialogAbout(final Activity activity) {
      String message = activity.getString(R.string.app_name) + "\n" + "Version " + Util.getVersionName(activity) + " " + "Build" + " " + Util.getVersionCode(activity) + "\n" + "Copyright 2010 - " + DashboardActivity.currentYear + " Acme Apps\n" + "www.acme-apps.example\n\n" + "Privacy Policy available at http://www.acme-apps.example/p/privacy-policy.html";
      AlertDialog.Builder builder = new AlertDialog.Builder(activity);
      builder.setView(scrollify(linkedTextView(message, 10, activity), activity)).setIcon(UserPrefs.iconResource()).setTitle("About").setCancelable(true).setPositiveButton("OK", new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int id) {
            dialog.cancel();
         }
      }).setNegativeButton("EULA", new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int id) {
            // EULA is shown as a managed dialog of the host activity, so that activity's dialog
            // creation has to handle the EULA id; dialogEula builds it.
            activity.showDialog(EULA);
            dialog.cancel();
         }
      });
      AlertDialog alert = builder.create();
      return alert;
   }

   public static Dialog dialogEula(final Activity activity) {
      AlertDialog.Builder builder = new AlertDialog.Builder(activity);
      // The text is read from the app's assets each time the dialog is built.
      builder.setMessage(readEula(activity)).setIcon(UserPrefs.iconResource()).setTitle("EULA").setCancelable(true).setPositiveButton("OK", new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int id) {
            dialog.cancel();
         }
      });
      AlertDialog alert = builder.create();
      return alert;
   }

   private static CharSequence readEula(Activity activity) {
      BufferedReader in = null;

      // Each line gets a trailing newline, the last one included. On an IOException the error is
      // logged and an empty text is returned, and the reader is closed in both cases.
      try {
         in = new BufferedReader(new InputStreamReader(activity.getAssets().open("EULA")));
         StringBuilder builder = new StringBuilder();

         String line;
         while((line = in.readLine()) != null) {
            builder.append(line).append('\n');
         }

         // The StringBuilder itself is returned as the CharSequence, without first being turned
         // into a String.
         return builder;
      } catch (IOException e) {
         Dbg.log(activity.getClass().getName() + ".readEula", e);
      } finally {
         closeStream(in);
      }

      return "";
   }

   private static void closeStream(Closeable stream) {
      // Null is accepted because the reader stays null when the asset cannot be opened. A failure
      // while closing is ignored.
      if(stream != null) {
         try {
            stream.close();
         } catch (IOException e) {
         }
      }

   }

   private static Dialog dialogConfirmTaskDelete(final DashboardActivity activity) {
      // taskToDelete is set on the activity before this dialog is shown; the name is read when the
      // dialog is built.
      String taskName = DBLocalUtils.getTaskName(activity.taskToDelete);
      AlertDialog.Builder builder = new AlertDialog.Builder(activity);
      builder.setMessage("Are you sure you want to delete '" + taskName + "'?").setIcon(R.drawable.warning).setTitle("Confirm Delete").setCancelable(true).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int id) {
            // Yes does not call cancel itself. The AlertDialog closes after any button click, and
            // createDialog's dismiss listener then removes it.
            activity.removeTaskConfirmed();
         }
      }).setNeutralButton("No", new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int id) {
            dialog.cancel();
         }
      }).setNegativeButton("Yes & Don't Ask Again", new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int id) {
            activity.removeTaskConfirmed();
            // This button deletes as well and also turns off the confirm-task-delete pref.
            UserPrefs.setConfirmTaskDelete(false);
            dialog.cancel();
         }
      });
      AlertDialog alert = builder.create();
      return alert;
   }

   private static Dialog dialogIntroduction(final DashboardActivity activity) {
      String accountNames = "";
      // Only device Google accounts are listed, one per line with a dash in front.
      Account[] accounts = (new GoogleAccountManager(activity)).getAccounts();

      for(int i = 0; i < accounts.length; ++i) {
         accountNames = accountNames + "- " + accounts[i].name + "\n";
      }

      String introduction = "The following accounts were imported automatically:\n" + accountNames + "\n" + "Please select 'Sync Now' to begin downloading your tasks.";
      AlertDialog.Builder builder = new AlertDialog.Builder(activity);
      builder.setMessage(introduction).setIcon(UserPrefs.iconResource()).setTitle("Welcome to GTO!").setCancelable(true).setPositiveButton("Sync Now", new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int id) {
            // The sync is started with account id -1 rather than one account's id. INTRODUCTION is
            // then removed, so it is not reused.
            ServerSync.syncAccount(-1L, ServerSync.SyncType.FULL_MANUAL, activity, activity, activity.syncStatusHandler);
            activity.removeDialog(INTRODUCTION);
         }
      }).setNegativeButton("Edit Accounts", new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int id) {
            activity.showDialog(CHOOSE_ACCOUNT);
            activity.removeDialog(INTRODUCTION);
         }
      });
      AlertDialog alert = builder.create();
      // The dialog itself is not cancelable, so back cannot close it; the user must pick one of
      // the two buttons.
      alert.setCancelable(false);
      return alert;
   }

   public static void setNewTaskName(String name) {
      // Sets the name the next new-task dialog shows. It has no effect on a dialog already built,
      // since dialogNewTask copies it into the field only at build time.
      newTaskName = name;
   }

   public static void setNewTaskNotes(String notes) {
      // Sets the draft notes. Unlike the name, the notes are read at create time, so this also
      // changes what an open draft will save.
      newTaskNotes = notes;
   }

   private static Dialog dialogNewTask(final DashboardActivity activity) {
      // A plain Dialog hosts the custom layout with no title and a clear window background. Its
      // buttons are views in the layout, not dialog buttons, so each click handler closes and
      // removes the dialog itself.
      final Dialog newTaskDialog = new Dialog(activity);
      View newTaskLayout = activity.getLayoutInflater().inflate(R.layout.new_task_dialog, null);
      final EditText nameView = (EditText)newTaskLayout.findViewById(R.id.NewTaskName);
      Button listView = (Button)newTaskLayout.findViewById(R.id.NewTaskList);
      Button dateView = (Button)newTaskLayout.findViewById(R.id.NewTaskDate);
      Button repeatView = (Button)newTaskLayout.findViewById(R.id.NewTaskRepeat);
      Button reminderView = (Button)newTaskLayout.findViewById(R.id.NewTaskReminder);
      Button notesView = (Button)newTaskLayout.findViewById(R.id.NewTaskNotes);
      Button colorView = (Button)newTaskLayout.findViewById(R.id.NewTaskColor);
      final CheckBox topView = (CheckBox)newTaskLayout.findViewById(R.id.NewTaskTop);
      if(newTaskParent < 0L) {
         nameView.setHint("Task Name");
      } else {
         nameView.setHint("Subtask Name");
      }

      nameView.setText(newTaskName);
      topView.setChecked(UserPrefs.getNewTaskTop());
      // These references must be set before the refresh calls below, which write to the buttons
      // through them.
      newTaskNameView = nameView;
      newTaskDateButton = dateView;
      newTaskRepeatButton = repeatView;
      newTaskReminderButton = reminderView;
      newTaskListButton = listView;
      refreshNewTaskDateButton();
      refreshNewTaskRepeatButton();
      refreshNewTaskReminderButton();
      // These buttons are handled by the activity itself, which must implement
      // View.OnClickListener. Only the list button gets its own listener here.
      dateView.setOnClickListener(activity);
      notesView.setOnClickListener(activity);
      colorView.setOnClickListener(activity);
      repeatView.setOnClickListener(activity);
      reminderView.setOnClickListener(activity);
      // The target list is chosen in this order: the parent's list for a subtask, then the list on
      // display, then the selected task's list, then the last expanded list when the lists are
      // collapsible and that list is expanded, then the quick-add list.
      if(newTaskParent >= 0L) {
         newTaskListId = DBLocalUtils.getTaskListId(newTaskParent);
      } else if(activity.getDisplayListId() >= 0L) {
         newTaskListId = activity.getDisplayListId();
      } else if(activity.selectedTaskId >= 0L) {
         newTaskListId = DBLocalUtils.getTaskListId(activity.selectedTaskId);
      } else if(activity.listMode == TaskListAdapter.LISTMODE_COLLAPSIBLE_LISTS && activity.getLastExpandedListId() >= 0L && DBLocalUtils.getListExpanded(activity.getLastExpandedListId())) {
         newTaskListId = activity.getLastExpandedListId();
      } else {
         newTaskListId = UserPrefs.getQuickAddListId();
      }

      // The button shows the list's name, with 'List' as the fallback text the call takes.
      listView.setText(DBLocalUtils.getListName(newTaskListId, "List"));
      // For a subtask the list button is disabled, since createTask always uses the parent's list.
      if(newTaskParent < 0L) {
         listView.setEnabled(true);
         listView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
               activity.showDialog(NEW_TASK_LIST);
            }
         });
      } else {
         listView.setEnabled(false);
      }

      // The same dialog serves NEW_TASK and NEW_SUBTASK, so both ids are removed to make the next
      // open rebuild the views against the current draft.
      newTaskLayout.findViewById(R.id.NewTaskCreate).setOnClickListener(new View.OnClickListener() {
         public void onClick(View v) {
            // Create hides the keyboard, saves the draft, clears it and removes both ids;
            // removeDialog also dismisses the dialog.
            activity.hideKeyboard(newTaskDialog, nameView, true);
            createTask(nameView.getText().toString(), newTaskListId, topView.isChecked(), activity);
            clearNewTaskDialog();
            activity.removeDialog(NEW_TASK);
            activity.removeDialog(NEW_SUBTASK);
         }
      });
      newTaskLayout.findViewById(R.id.NewTaskCreateAnother).setOnClickListener(new View.OnClickListener() {
         // Create Another keeps the dialog open for the next task. createTask clears the draft
         // fields, and listId is saved and written back so the next task goes to the same list;
         // parent and color also stay. A toast names the task just created, and a failure to show
         // it is ignored.
         public void onClick(View v) {
            long listId = newTaskListId;
            String prevName = nameView.getText().toString();
            createTask(prevName, newTaskListId, topView.isChecked(), activity);
            newTaskListId = listId;

            try {
               Toast.makeText(activity, "'" + prevName + "' was created.", Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
            }

         }
      });
      newTaskLayout.findViewById(R.id.NewTaskCancel).setOnClickListener(new View.OnClickListener() {
         public void onClick(View v) {
            // Cancel discards the draft without creating anything. removeDialog dismisses rather
            // than cancels, so the cancel listener below, used for back and outside touches, does
            // not run.
            activity.hideKeyboard(newTaskDialog, nameView, true);
            clearNewTaskDialog();
            activity.removeDialog(NEW_TASK);
            activity.removeDialog(NEW_SUBTASK);
         }
      });
      newTaskDialog.setCancelable(true);
      newTaskDialog.setCanceledOnTouchOutside(true);
      newTaskDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
      newTaskDialog.setContentView(newTaskLayout);
      newTaskDialog.getWindow().setBackgroundDrawableResource(R.drawable.clear);
      newTaskDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
         public void onCancel(DialogInterface di) {
            activity.hideKeyboard(newTaskDialog, nameView, true);
            // Cancelling still saves the task if anything was entered
            if(Util.empty(nameView.getText().toString()) && Util.empty(newTaskNotes) && newTaskDateJulian <= 0) {
               // Only name, notes and date are checked. A draft holding just a color, repeat or
               // reminder is discarded, while an empty name with a date set still creates a task
               // with an empty name.
               clearNewTaskDialog();
            } else {
               createTask(nameView.getText().toString(), newTaskListId, topView.isChecked(), activity);
               clearNewTaskDialog();
            }

            // Both ids are removed because this one dialog may be cached under either.
            activity.removeDialog(NEW_TASK);
            activity.removeDialog(NEW_SUBTASK);
         }
      });
      // This listener only hides the keyboard. createDialog is told not to install its own dismiss
      // listener for NEW_TASK and NEW_SUBTASK, since a dialog holds just one and it would replace
      // this one.
      newTaskDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
         public void onDismiss(DialogInterface di) {
            activity.hideKeyboard(newTaskDialog, nameView, true);
         }
      });
      activity.showKeyboard(newTaskDialog, nameView);
      return newTaskDialog;
   }

   private static void createTask(String name, long listId, boolean addAtTop, DashboardActivity activity) {
      long actualListId;
      // A subtask always goes to its parent's list, whatever listId says.
      if(newTaskParent < 0L) {
         actualListId = listId;
      } else {
         actualListId = DBLocalUtils.getTaskListId(newTaskParent);
      }

      // addTask returns the new task's id, which every later write uses. addAtTop comes from the
      // dialog's checkbox.
      long taskId = DBLocalUtils.addTask(name, actualListId, newTaskParent, addAtTop);
      if(newTaskDateJulian > 0) {
         DBLocalUtils.setTaskDueDate(taskId, newTaskDateJulian);
      }

      // Notes are always written, as an empty string when the draft has none.
      if(!Util.empty(newTaskNotes)) {
         DBLocalUtils.setNotes(taskId, newTaskNotes);
      } else {
         DBLocalUtils.setNotes(taskId, "");
      }

      // Color is always written, zero included.
      DBLocalUtils.setTaskColor(taskId, newTaskColor);
      if(newTaskRepeatData.repeatDays > 0) {
         // The draft's repeat gets the task id only now that the task exists, and correctWeekDays
         // runs before the save.
         newTaskRepeatData.taskId = taskId;
         newTaskRepeatData.correctWeekDays();
         DBLocalUtils.setRepeatData(newTaskRepeatData, true);
      }

      // The reminder array is written even when it is empty; alarms are scheduled only when there
      // is at least one reminder.
      DBLocalUtils.setReminders(activity, taskId, newTaskReminders.toArray(new DataHelper.ReminderData[0]), true);
      if(newTaskReminders.size() > 0) {
         ReminderManager.scheduleRemindersForTask(activity, taskId);
      }

      // The activity is told about the new task and its list before the draft is cleared. The
      // clear leaves parent, list and color in place.
      activity.onTaskChanged(taskId, actualListId);
      UserPrefs.addValid();
      clearNewTaskDialog();
   }

   private static void clearNewTaskDialog() {
      // Draft fields go back to empty, and the repeat and reminder holders are replaced with new
      // objects rather than cleared. The name field and the three buttons are then refreshed to
      // match.
      newTaskName = "";
      newTaskDateJulian = 0;
      newTaskNotes = "";
      newTaskRepeatData = new DataHelper.RepeatData();
      newTaskReminders = new ArrayList<>();
      newTaskNameView.setText(newTaskName);
      refreshNewTaskDateButton();
      refreshNewTaskRepeatButton();
      refreshNewTaskReminderButton();
   }

   private static void refreshNewTaskDateButton() {
      // The button is null until a new-task dialog has been built, and then nothing is updated.
      if(newTaskDateButton != null) {
         if(newTaskDateJulian <= 0) {
            newTaskDateButton.setText("Date");
         } else {
            newTaskDateButton.setText(Util.formatDate(newTaskDateJulian, false, true, false));
         }
      }

   }

   private static Dialog dialogNewTaskList(final DashboardActivity activity) {
      // The picker starts on the draft's list. If that list is not found, the first entry is
      // selected.
      int listPos = DBQueries.findPositionOfId(DBQueries.getListSelectQuery(false), newTaskListId);
      if(listPos < 0) {
         listPos = 0;
      }

      AlertDialog.Builder builder = new AlertDialog.Builder(activity);
      builder.setTitle("Select List").setCancelable(true).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int id) {
            dialog.cancel();
         }
      }).setSingleChoiceItems(DBQueries.getListSelectQuery(false), listPos, UserPrefs.getShowAccountName()?"name_email":"name", new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int which) {
            // The clicked position is read from a fresh copy of the same query, taking the id from
            // column 0 and the name from column 1. This relies on the query keeping the same order
            // between the two calls. The choice changes only the draft and the button label.
            Cursor list = DBQueries.getListSelectQuery(false);
            list.moveToPosition(which);
            long selectedListId = list.getLong(0);
            String selectedListName = list.getString(1);
            list.close();
            newTaskListId = selectedListId;
            newTaskListButton.setText(selectedListName);
            dialog.cancel();
         }
      });
      AlertDialog alert = builder.create();
      return alert;
   }

   private static Dialog dialogNewTaskDueDate(final DashboardActivity activity) {
      // The picker opens on today, or on the draft date when one is set.
      Time targDate = new Time();
      targDate.setToNow();
      if(newTaskDateJulian > 0) {
         targDate.setJulianDay(newTaskDateJulian);
      }

      Dialog dateDialog;
      if(UserPrefs.getCalendarDatePicker()) {
         // A new DialogHelper serves as the callback. It holds no state, and its onDateChosen
         // writes the static draft through setNewTaskDate.
         CalendarDialog calendarDialog = new CalendarDialog(activity, new DialogHelper(), targDate.year, targDate.month, targDate.monthDay);
         dateDialog = calendarDialog;
         // The keyboard is hidden with the calendar's OK view as the view to act on.
         activity.hideKeyboard(dateDialog, calendarDialog.findViewById(R.id.CalendarOK), true);
      } else {
         DatePickerDialog datePickerDialog = new DatePickerDialog(activity, new DialogHelper(), targDate.year, targDate.month, targDate.monthDay);
         dateDialog = datePickerDialog;
         datePickerDialog.setCancelable(true);
         // Tomorrow and 1 Week set the draft date directly from today's Julian day: if today is
         // day N, they give N + 1 and N + 7. They bypass setNewTaskDate, so this path adds no
         // default reminder.
         datePickerDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "Tomorrow", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
               dialog.cancel();
               int addDays = 1;
               newTaskDateJulian = Util.todayJulian();
               newTaskDateJulian += addDays;
               refreshNewTaskDateButton();
            }
         });
         datePickerDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "1 Week", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
               dialog.cancel();
               int addDays = 7;
               newTaskDateJulian = Util.todayJulian();
               newTaskDateJulian += addDays;
               refreshNewTaskDateButton();
            }
         });
      }

      return dateDialog;
   }

   public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
      // Both date callbacks funnel into setNewTaskDate, so the picker type does not change how the
      // draft is updated.
      this.setNewTaskDate(year, monthOfYear, dayOfMonth);
   }

   public void onDateChosen(CalendarDialog dialog, int year, int monthOfYear, int dayOfMonth) {
      this.setNewTaskDate(year, monthOfYear, dayOfMonth);
   }

   private void setNewTaskDate(int year, int monthOfYear, int dayOfMonth) {
      Time targDate = new Time();
      // Time.set takes day, month and year in that order, with the month zero-based as the pickers
      // report it. normalize(false) then fills the derived fields before the time is converted.
      targDate.set(dayOfMonth, monthOfYear, year);
      targDate.normalize(false);
      // getJulianDay needs the zone offset in seconds, while TimeZone.getOffset gives
      // milliseconds, hence the division. Example: an offset of 3,600,000 ms becomes 3600 s. The
      // local variable shadows the static field, which the next call sets.
      int newTaskDateJulian = Time.getJulianDay(targDate.toMillis(false), TimeZone.getDefault().getOffset(targDate.toMillis(false)) / 1000);
      this.setNewTaskDate(newTaskDateJulian);
   }

   private void setNewTaskDate(int julianDay) {
      newTaskDateJulian = julianDay;
      refreshNewTaskDateButton();
      // A default reminder is added only when a real date is set, the default-reminder pref is on
      // and the draft has no reminders yet, so picking a date again does not stack another one.
      // Its offset, hour and minute come from the prefs.
      if(newTaskDateJulian > 0 && UserPrefs.getReminderDefault() && newTaskReminders.size() <= 0) {
         DataHelper.ReminderData newTaskReminder = new DataHelper.ReminderData();
         newTaskReminder.dueDateOffset = UserPrefs.getReminderDefaultOffset();
         newTaskReminder.hour = UserPrefs.getReminderDefaultHour();
         newTaskReminder.minute = UserPrefs.getReminderDefaultMinute();
         newTaskReminders.add(newTaskReminder);
         refreshNewTaskReminderButton();
      }

   }

   public void onDateRemoved(CalendarDialog dialog) {
      // Removing the date also drops the draft's repeat. Reminders are cleared only when the pref
      // says reminders require a due date.
      newTaskDateJulian = 0;
      refreshNewTaskDateButton();
      newTaskRepeatData = new DataHelper.RepeatData();
      refreshNewTaskRepeatButton();
      if(UserPrefs.getRemindersRequireDueDate()) {
         newTaskReminders.clear();
         refreshNewTaskReminderButton();
      }

   }

   private static Dialog dialogNewTaskNotes(final DashboardActivity activity) {
      View notesLayout = activity.getLayoutInflater().inflate(R.layout.task_notes_dialog, null);
      final EditText notesView = (EditText)notesLayout.findViewById(R.id.TaskNotes);
      // The field starts with the current draft notes. OK stores the text, and Cancel leaves the
      // draft unchanged.
      notesView.setText(newTaskNotes);
      AlertDialog.Builder builder = new AlertDialog.Builder(activity);
      builder.setView(notesLayout).setTitle("Notes").setCancelable(true).setPositiveButton("OK", new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int id) {
            newTaskNotes = notesView.getText().toString();
            dialog.cancel();
         }
      }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int id) {
            dialog.cancel();
         }
      });
      AlertDialog notesDialog = builder.create();
      activity.showKeyboard(notesDialog, notesView);
      return notesDialog;
   }

   private static Dialog dialogNewTaskRepeat(final DashboardActivity activity) {
      View repeatLayout = activity.getLayoutInflater().inflate(R.layout.repeat_dialog, null);
      final LinearLayout presetLayout = (LinearLayout)repeatLayout.findViewById(R.id.RepeatPresetLayout);
      final EditText repeatText = (EditText)repeatLayout.findViewById(R.id.RepeatDays);
      final CheckBox repeatFromCompleteCb = (CheckBox)repeatLayout.findViewById(R.id.RepeatFromCompleteDate);
      final CheckBox rolloverCb = (CheckBox)repeatLayout.findViewById(R.id.RepeatRollover);
      final CheckBox rolloverCurrentDayCb = (CheckBox)repeatLayout.findViewById(R.id.RepeatRolloverCurrentDay);
      // The dialog starts from the draft's repeat, so an earlier choice for this draft shows.
      final DataHelper.RepeatData repeat = newTaskRepeatData;
      // repeatWeekDays is shared with the week-days dialog (REPEAT_WEEKDAYS). It is loaded here and
      // read back when OK is pressed.
      repeatWeekDays = repeat.daysOfWeek;
      // The field shows the day count only when it is positive. The monthly and yearly codes are
      // then shown as words instead of numbers.
      repeatText.setText(repeat.repeatDays > 0?repeat.repeatDays + "":"");
      if(repeat.repeatDays == Util.REPEAT_MONTHLY_CODE) {
         repeatText.setText("Monthly");
      } else if(repeat.repeatDays == Util.REPEAT_YEARLY_CODE) {
         repeatText.setText("Yearly");
      }

      repeatFromCompleteCb.setChecked(repeat.repeatFromComplete);
      rolloverCb.setChecked(repeat.rollover);
      rolloverCurrentDayCb.setVisibility(repeat.rollover ? View.VISIBLE : View.GONE);
      rolloverCurrentDayCb.setChecked(repeat.rolloverCurrentDay);
      repeatLayout.findViewById(R.id.RepeatPresets).setOnClickListener(new View.OnClickListener() {
         public void onClick(View v) {
            // View.VISIBLE is zero, so each click toggles the presets between shown and gone.
            if(presetLayout.getVisibility() == 0) {
               presetLayout.setVisibility(View.GONE);
            } else {
               presetLayout.setVisibility(View.VISIBLE);
            }

         }
      });
      // The week-days dialog edits repeatWeekDays in place; the value is copied into the repeat
      // only when OK is pressed here.
      repeatLayout.findViewById(R.id.RepeatWeekDays).setOnClickListener(new View.OnClickListener() {
         public void onClick(View v) {
            activity.showDialog(REPEAT_WEEKDAYS);
         }
      });
      // Presets only fill the text field and close the preset list; nothing is saved until OK.
      repeatLayout.findViewById(R.id.RepeatDaily).setOnClickListener(new View.OnClickListener() {
         public void onClick(View v) {
            repeatText.setText("1");
            presetLayout.setVisibility(View.GONE);
         }
      });
      repeatLayout.findViewById(R.id.RepeatWeekly).setOnClickListener(new View.OnClickListener() {
         public void onClick(View v) {
            repeatText.setText("7");
            presetLayout.setVisibility(View.GONE);
         }
      });
      repeatLayout.findViewById(R.id.RepeatMonthly).setOnClickListener(new View.OnClickListener() {
         public void onClick(View v) {
            repeatText.setText("Monthly");
            presetLayout.setVisibility(View.GONE);
         }
      });
      repeatLayout.findViewById(R.id.RepeatYearly).setOnClickListener(new View.OnClickListener() {
         public void onClick(View v) {
            repeatText.setText("Yearly");
            presetLayout.setVisibility(View.GONE);
         }
      });
      // The current-day option is shown only while rollover is checked. Its checked state is kept
      // while hidden and is still saved on OK.
      rolloverCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
         public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            rolloverCurrentDayCb.setVisibility(isChecked ? View.VISIBLE : View.GONE);
         }
      });
      // The builder is made non-cancelable at the end of the chain, so back cannot close the
      // dialog; the user leaves through OK or No Repeat.
      AlertDialog.Builder builder = new AlertDialog.Builder(activity);
      builder.setTitle("Task Repeat").setView(repeatLayout).setPositiveButton("OK", new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int which) {
            // The text becomes a day count. Empty text gives -1; text containing MONTH gives 5301
            // and text containing YEAR gives 5302, checked case-insensitively; anything else is
            // parsed. Examples: '10' gives 10, 'Monthly' gives 5301, and 'abc' fails to parse and
            // stays -1, which means no repeat.
            String days = repeatText.getText().toString();
            if(Util.empty(days)) {
               days = "-1";
            } else if(days.toUpperCase(Locale.US).contains("MONTH")) {
               days = "5301";
            } else if(days.toUpperCase(Locale.US).contains("YEAR")) {
               days = "5302";
            }

            int dayNumber = -1;

            try {
               dayNumber = Integer.parseInt(days);
            } catch (Exception e) {
            }

            // A repeating draft needs a due date, so today is set when there is none.
            if(dayNumber > 0) {
               assertNewTaskDueDateSet();
            }

            // The fields are written into the captured repeat object, which is then made the
            // draft's repeat and shown on the button.
            repeat.repeatDays = dayNumber;
            repeat.repeatFromComplete = repeatFromCompleteCb.isChecked();
            repeat.daysOfWeek = repeatWeekDays;
            repeat.rollover = rolloverCb.isChecked();
            repeat.rolloverCurrentDay = rolloverCurrentDayCb.isChecked();
            newTaskRepeatData = repeat;
            refreshNewTaskRepeatButton();
         }
      }).setNegativeButton("No Repeat", new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int which) {
            // No Repeat replaces the draft's repeat with a new default object instead of editing
            // the one shown.
            DataHelper.RepeatData clearRepeat = new DataHelper.RepeatData();
            newTaskRepeatData = clearRepeat;
            refreshNewTaskRepeatButton();
         }
      }).setCancelable(false);
      AlertDialog dialog = builder.create();
      return dialog;
   }

   private static void assertNewTaskDueDateSet() {
      // Only fills a missing date. Going through onDateSet with today's fields means the
      // default-reminder rule in setNewTaskDate applies here too; the picker argument is unused
      // there, so null is passed.
      if(newTaskDateJulian <= 0) {
         Time today = new Time();
         today.setToNow();
         today.normalize(false);
         (new DialogHelper()).onDateSet((DatePicker)null, today.year, today.month, today.monthDay);
      }

   }

   private static void refreshNewTaskRepeatButton() {
      if(newTaskRepeatButton != null) {
         // Label examples: 1 gives '1 day' and 7 gives '7 days'. The monthly and yearly codes give
         // words, and zero or below gives 'Repeat'.
         if(newTaskRepeatData.repeatDays > 0) {
            if(newTaskRepeatData.repeatDays == Util.REPEAT_MONTHLY_CODE) {
               newTaskRepeatButton.setText("Monthly");
            } else if(newTaskRepeatData.repeatDays == Util.REPEAT_YEARLY_CODE) {
               newTaskRepeatButton.setText("Yearly");
            } else {
               newTaskRepeatButton.setText("" + newTaskRepeatData.repeatDays + " day" + "" + (newTaskRepeatData.repeatDays == 1?"":"s"));
            }
         } else {
            newTaskRepeatButton.setText("Repeat");
         }
      }

   }

   private static void refreshNewTaskReminderButton() {
      if(newTaskReminderButton != null) {
         String buttonText = null;
         // A single reminder is described on the button, while two or more show only the plural
         // label.
         if(newTaskReminders.size() == 1) {
            buttonText = newTaskReminders.get(0).describe(true);
         } else if(newTaskReminders.size() == 0) {
            buttonText = "Reminder";
         } else {
            buttonText = "Reminders";
         }

         newTaskReminderButton.setText(buttonText);
      }

   }

   private static Dialog dialogConfirmClearCompleted(final DashboardActivity activity) {
      AlertDialog.Builder builder = new AlertDialog.Builder(activity);
      builder.setMessage("Are you sure you want to delete all the completed tasks in every list?").setIcon(R.drawable.warning).setTitle("Confirm Delete").setCancelable(true).setPositiveButton("Delete", new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int id) {
            clearAllCompletedTasksConfirmed(activity);
         }
      }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int id) {
            dialog.cancel();
         }
      });
      AlertDialog alert = builder.create();
      return alert;
   }

   private static Dialog dialogConfirmClearListCompleted(final DashboardActivity activity) {
      AlertDialog.Builder builder = new AlertDialog.Builder(activity);
      builder.setMessage("Are you sure you want to delete all the completed tasks for this list?").setIcon(R.drawable.warning).setTitle("Confirm Delete").setCancelable(true).setPositiveButton("Delete", new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int id) {
            clearListCompletedTasksConfirmed(activity);
         }
      }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int id) {
            dialog.cancel();
         }
      });
      AlertDialog alert = builder.create();
      return alert;
   }

   private static void clearAllCompletedTasksConfirmed(DashboardActivity activity) {
      // Deletes completed tasks in every list, requeries the dashboard, starts a send-only sync
      // with account id -1 and notifies TaskProvider's observers.
      DBLocalUtils.clearCompletedTasks();
      activity.requeryTaskList();
      ServerSync.syncAccountSendOnly(-1L, activity, activity, activity.syncStatusHandler);
      TaskProvider.notifyChange(activity);
   }

   private static void clearListCompletedTasksConfirmed(DashboardActivity activity) {
      // Same steps as clearAllCompletedTasksConfirmed, but only for the list on display.
      DBLocalUtils.clearCompletedTasks(activity.getDisplayListId());
      activity.requeryTaskList();
      ServerSync.syncAccountSendOnly(-1L, activity, activity, activity.syncStatusHandler);
      TaskProvider.notifyChange(activity);
   }

   public static Dialog dialogChooseSortOrder(final DashboardActivity activity, final WidgetPrefs widgetPrefs, final boolean isWidget, Activity dialogActivity) {
      // Serves both the dashboard and widget settings. In widget mode the sort prefs go to
      // widgetPrefs and activity is never touched, while dialogActivity always hosts and inflates
      // the dialog. On the dashboard the prefs are per display list in UserPrefs.
      final Dialog dlg = new Dialog(dialogActivity);
      LayoutInflater inflater = dialogActivity.getLayoutInflater();
      View dialogLayout = inflater.inflate(R.layout.sort_order_dialog, null);
      final LinearLayout sortChoicesSimple = (LinearLayout)dialogLayout.findViewById(R.id.SortChoicesSimple);
      final LinearLayout sortChoicesComplex = (LinearLayout)dialogLayout.findViewById(R.id.SortChoicesComplex);
      final CheckBox subtasksStayWithParents = (CheckBox)dialogLayout.findViewById(R.id.SortSubtasksStayWithParents);
      final CheckBox applyEveryList = (CheckBox)dialogLayout.findViewById(R.id.SortApplyAll);
      final Button complexButton = (Button)dialogLayout.findViewById(R.id.DialogSortComplex);
      Button dialogOK = (Button)dialogLayout.findViewById(R.id.DialogOK);
      final Button dialogHelp = (Button)dialogLayout.findViewById(R.id.DialogSortHelp);
      // choiceIDs and choiceNames are parallel arrays and must keep the same length and order. The
      // ids are stored in prefs, so the shown order can differ from the numbering.
      int[] choiceIDs = new int[]{
         UserPrefs.SORT_CUSTOM_ORDER, WidgetPrefs.SORT_FROM_GTO, UserPrefs.SORT_DUE_DATE_ASC,
         UserPrefs.SORT_DUE_DATE_DESC, UserPrefs.SORT_LAST_MODIFIED, UserPrefs.SORT_COMPLETED,
         UserPrefs.SORT_ALPHA_ASC, UserPrefs.SORT_ALPHA_DESC, UserPrefs.SORT_COLOR_ASC,
         UserPrefs.SORT_COLOR_DESC, UserPrefs.SORT_COMPLETED_DATE_ASC,
         UserPrefs.SORT_COMPLETED_DATE_DESC, UserPrefs.SORT_CREATE_DATE_ASC,
         UserPrefs.SORT_CREATE_DATE_DESC};
      String[] choiceNames = new String[]{"Custom Order", "Match GTO Order", "Due Date Asc", "Due Date Desc", "Last Modified", "Completion", "Alphabetical Asc", "Alphabetical Desc", "Color Asc", "Color Desc", "Completed Date Asc", "Completed Date Desc", "Time Created Asc", "Time Created Desc"};
      // Both the simple and the advanced sections are built, and the pref only decides which one
      // is visible, so the toggle can switch between them without a rebuild.
      if(isWidget) {
         sortChoicesSimple.setVisibility(widgetPrefs.getComplexSortDialog() ? View.GONE : View.VISIBLE);
         sortChoicesComplex.setVisibility(widgetPrefs.getComplexSortDialog() ? View.VISIBLE : View.GONE);
      } else {
         sortChoicesSimple.setVisibility(UserPrefs.getComplexSortDialog() ? View.GONE : View.VISIBLE);
         sortChoicesComplex.setVisibility(UserPrefs.getComplexSortDialog() ? View.VISIBLE : View.GONE);
      }

      ArrayList<RadioButton> simpleRadios = new ArrayList<>();
      ArrayList<RadioButton> complexRadiosA = new ArrayList<>();
      ArrayList<RadioButton> complexRadiosB = new ArrayList<>();
      // The current levels A and B decide which radio buttons start checked.
      int sortSelectedA;
      if(isWidget) {
         sortSelectedA = widgetPrefs.getSortOrderA();
      } else {
         sortSelectedA = UserPrefs.getSortOrderA(activity.getDisplayListId());
      }

      int sortSelectedB;
      if(isWidget) {
         sortSelectedB = widgetPrefs.getSortOrderB();
      } else {
         sortSelectedB = UserPrefs.getSortOrderB(activity.getDisplayListId());
      }

      for(int i = 0; i < choiceIDs.length; ++i) {
         int sortID = choiceIDs[i];
         String sortName = choiceNames[i];
         boolean showInSimple = true;
         boolean showInComplex = true;
         // "Match GTO Order" is only offered for widgets, and only in the simple view
         if(sortID == WidgetPrefs.SORT_FROM_GTO) {
            showInSimple = isWidget;
            showInComplex = false;
         }

         if(showInSimple) {
            // inflate with a root attaches the row and returns the container, not the row.
            // findViewWithTag still reaches the new row because every earlier row had its string
            // tags replaced by the Integer sort id just below, so only the newest row still
            // carries the string tags.
            View simpleRow = inflater.inflate(R.layout.sort_choice_row, sortChoicesSimple);
            RelativeLayout simpleLayout = (RelativeLayout)simpleRow.findViewWithTag("SortChoiceLayout");
            TextView simpleName = (TextView)simpleLayout.findViewWithTag("SortChoiceName");
            RadioButton simpleA = (RadioButton)simpleLayout.findViewWithTag("SortChoiceSelectA");
            RadioButton simpleB = (RadioButton)simpleLayout.findViewWithTag("SortChoiceSelectB");
            simpleLayout.setTag(sortID);
            simpleName.setTag(sortID);
            simpleA.setTag(sortID);
            simpleB.setTag(sortID);
            simpleName.setText(sortName);
            // In simple mode the A button is hidden and B serves as the single choice; clicking
            // the row or B sets both levels and closes the dialog. B starts checked only when both
            // levels equal this id, so with different A and B levels no simple choice is checked.
            simpleA.setVisibility(View.GONE);
            simpleRadios.add(simpleB);
            createSortChoiceListener(simpleLayout, simpleRadios, sortID, dlg, activity, widgetPrefs, true, true, true);
            createSortChoiceListener(simpleB, simpleRadios, sortID, dlg, activity, widgetPrefs, true, true, true);
            simpleB.setChecked(sortID == sortSelectedA && sortID == sortSelectedB);
         }

         if(showInComplex) {
            View complexRow = inflater.inflate(R.layout.sort_choice_row, sortChoicesComplex);
            RelativeLayout complexLayout = (RelativeLayout)complexRow.findViewWithTag("SortChoiceLayout");
            TextView complexName = (TextView)complexLayout.findViewWithTag("SortChoiceName");
            RadioButton complexA = (RadioButton)complexLayout.findViewWithTag("SortChoiceSelectA");
            RadioButton complexB = (RadioButton)complexLayout.findViewWithTag("SortChoiceSelectB");
            complexLayout.setTag(sortID);
            complexName.setTag(sortID);
            complexA.setTag(sortID);
            complexB.setTag(sortID);
            complexName.setText(sortName);
            // In advanced mode A and B form separate groups. The row and A set level A, B sets
            // level B, and none of them closes the dialog.
            complexRadiosA.add(complexA);
            complexRadiosB.add(complexB);
            createSortChoiceListener(complexLayout, complexRadiosA, sortID, dlg, activity, widgetPrefs, true, false, false);
            createSortChoiceListener(complexA, complexRadiosA, sortID, dlg, activity, widgetPrefs, true, false, false);
            createSortChoiceListener(complexB, complexRadiosB, sortID, dlg, activity, widgetPrefs, false, true, false);
            complexA.setChecked(sortID == sortSelectedA);
            complexB.setChecked(sortID == sortSelectedB);
         }
      }

      // The subtasks option is visible only in advanced mode, and apply-to-every-list exists only
      // on the dashboard.
      if(isWidget) {
         subtasksStayWithParents.setChecked(widgetPrefs.getSubtasksStayWithParents());
         if(widgetPrefs.getComplexSortDialog()) {
            subtasksStayWithParents.setVisibility(View.VISIBLE);
         } else {
            subtasksStayWithParents.setVisibility(View.GONE);
         }

         applyEveryList.setVisibility(View.GONE);
      } else {
         subtasksStayWithParents.setChecked(UserPrefs.getSubtasksStayWithParents(activity.getDisplayListId()));
         if(UserPrefs.getComplexSortDialog()) {
            subtasksStayWithParents.setVisibility(View.VISIBLE);
         } else {
            subtasksStayWithParents.setVisibility(View.GONE);
         }

         applyEveryList.setVisibility(View.VISIBLE);
         applyEveryList.setChecked(UserPrefs.getSortApplyAll());
      }

      if(isWidget) {
         // In the lite version the subtasks checkbox gets no listener, so changing it saves
         // nothing.
         if(!UserPrefs.isLite()) {
            subtasksStayWithParents.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
               public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                  widgetPrefs.setSubtasksStayWithParents(isChecked);
               }
            });
         }
      } else {
         if(!UserPrefs.isLite()) {
            subtasksStayWithParents.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
               public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                  UserPrefs.setSubtasksStayWithParents(activity.getDisplayListId(), isChecked);
               }
            });
         }

         // Apply-to-all is saved as soon as it is toggled, so the next choice click reads the new
         // value.
         applyEveryList.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
               UserPrefs.setSortApplyAll(isChecked);
            }
         });
      }

      if(UserPrefs.isLite()) {
         // Lite hides the Advanced toggle with INVISIBLE, which keeps its space, and removes the
         // help button entirely.
         complexButton.setVisibility(View.INVISIBLE);
         dialogHelp.setVisibility(View.GONE);
      } else {
         complexButton.setVisibility(View.VISIBLE);
         if(isWidget) {
            complexButton.setText(widgetPrefs.getComplexSortDialog()?"Basic":"Advanced");
         } else {
            complexButton.setText(UserPrefs.getComplexSortDialog()?"Basic":"Advanced");
         }

         dialogHelp.setVisibility(!isWidget && UserPrefs.getComplexSortDialog() ? View.VISIBLE : View.GONE);
         complexButton.setOnClickListener(new View.OnClickListener() {
            // The toggle flips the saved pref and at once updates the visible section, the
            // subtasks option and the help button. On the dashboard, the first switch to advanced
            // also shows the help once.
            public void onClick(View v) {
               boolean isComplex;
               if(isWidget) {
                  isComplex = !widgetPrefs.getComplexSortDialog();
                  widgetPrefs.setComplexSortDialog(isComplex);
               } else {
                  isComplex = !UserPrefs.getComplexSortDialog();
                  UserPrefs.setComplexSortDialog(isComplex);
               }

               complexButton.setText(isComplex?"Basic":"Advanced");
               sortChoicesSimple.setVisibility(isComplex ? View.GONE : View.VISIBLE);
               sortChoicesComplex.setVisibility(isComplex ? View.VISIBLE : View.GONE);
               subtasksStayWithParents.setVisibility(isComplex ? View.VISIBLE : View.GONE);
               dialogHelp.setVisibility(isComplex && !isWidget ? View.VISIBLE : View.GONE);
               if(isComplex && !isWidget && !UserPrefs.getComplexSortHelpDisplayed()) {
                  showComplexSortHelp(activity);
               }

            }
         });
      }

      // OK only cancels. Saving already happened on each choice click, and the dismiss listener
      // does the rest.
      dialogOK.setOnClickListener(new View.OnClickListener() {
         public void onClick(View v) {
            dlg.cancel();
         }
      });
      if(!isWidget) {
         dialogHelp.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
               showComplexSortHelp(activity);
            }
         });
      }

      // On the dashboard the list is re-sorted and CHOOSE_SORT_ORDER is removed so the next open
      // reflects the new prefs.
      dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
         public void onDismiss(DialogInterface dialog) {
            if(isWidget) {
               dialog.cancel();
            } else {
               activity.onSortOrderSelected();
               dialog.cancel();
               activity.removeDialog(CHOOSE_SORT_ORDER);
            }

         }
      });
      dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
      dlg.setContentView(dialogLayout);
      dlg.setCancelable(true);
      dlg.setCanceledOnTouchOutside(true);
      return dlg;
   }

   private static void showComplexSortHelp(DashboardActivity activity) {
      // The flag is set before showing, so a failure to show does not bring the help back on the
      // next switch. The dialog is shown directly rather than through showDialog, so the activity
      // does not manage it.
      UserPrefs.setComplexSortHelpDisplayed(true);

      try {
         Dialog d = dialogGenericMessage(activity, "Multi-level Sort", "Lists can now be sorted at two levels. The left button chooses the first field to sort by, and the right button chooses the field to use within each level.\n\nFor example, you may want to see your tasks sorted first by their date, and then alphabetically within each day. You would select the first button next to 'Due Date', then the second button next to 'Alphabetical', and then 'OK'.\n\nYou can return to the simpler one-level sorting with the 'Single' button.");
         d.show();
      } catch (Exception e) {
         Dbg.log("DialogHelper.showComplexSortHelp", e);
      }

   }

   private static void createSortChoiceListener(final View v, final List<RadioButton> radioGroup, final int sortOrderId, final Dialog dialog, final DashboardActivity activity, final WidgetPrefs widgetPrefs, final boolean setSortA, final boolean setSortB, final boolean exitDialog) {
      v.setOnClickListener(new View.OnClickListener() {
         public void onClick(View view) {
            // The rows' radio buttons have different parents, so this loop acts as the radio
            // group: a button is checked when its tag, as a string, equals the clicked view's tag.
            // Example: clicking any view tagged with id X checks the group member tagged X and
            // clears the rest.
            for(RadioButton rb : radioGroup) {
               rb.setChecked(Util.equalNoCase(rb.getTag().toString(), v.getTag().toString()));
            }

            if(widgetPrefs != null) {
               if(setSortA) {
                  widgetPrefs.setSortOrderA(sortOrderId);
               }

               if(setSortB) {
                  widgetPrefs.setSortOrderB(sortOrderId);
               }
            } else {
               // Dashboard choices go to the display list, or to every list id when apply-to-all
               // is on; widget choices go only to widgetPrefs.
               ArrayList<Long> listsToSort = new ArrayList<>();
               if(UserPrefs.getSortApplyAll()) {
                  listsToSort = DBLocalUtils.getAllListIds();
               } else {
                  listsToSort.clear();
                  listsToSort.add(activity.getDisplayListId());
               }

               for(Long listId : listsToSort) {
                  if(setSortA) {
                     UserPrefs.setSortOrderA(listId, sortOrderId);
                  }

                  if(setSortB) {
                     UserPrefs.setSortOrderB(listId, sortOrderId);
                  }
               }
            }

            // Only simple choices close the dialog; advanced ones wait for OK.
            if(exitDialog) {
               dialog.cancel();
            }

         }
      });
   }

   private static Dialog dialogFiltering(final DashboardActivity activity) {
      final Dialog dlg = new Dialog(activity);
      View dialogLayout = activity.getLayoutInflater().inflate(R.layout.list_filtering_dialog, null);
      final CheckBox hideCompleted = (CheckBox)dialogLayout.findViewById(R.id.FilterHideCompleted);
      final CheckBox hideDistant = (CheckBox)dialogLayout.findViewById(R.id.FilterHideDistant);
      final LinearLayout distantDaysLayout = (LinearLayout)dialogLayout.findViewById(R.id.FilterDistantDaysLayout);
      final EditText distantDays = (EditText)dialogLayout.findViewById(R.id.FilterDistantDays);
      final CheckBox applyAll = (CheckBox)dialogLayout.findViewById(R.id.FilterApplyAll);
      Button okButton = (Button)dialogLayout.findViewById(R.id.DialogOK);
      Button cancelButton = (Button)dialogLayout.findViewById(R.id.DialogCancel);
      // The filters show the settings of the list on display, while apply-to-all is a single
      // global pref.
      long listId = activity.getDisplayListId();
      hideCompleted.setChecked(UserPrefs.getHideDoneTask(listId));
      hideDistant.setChecked(UserPrefs.getHideDistant(listId));
      distantDays.setText(UserPrefs.getDistantDays(listId) + "");
      distantDaysLayout.setVisibility(hideDistant.isChecked() ? View.VISIBLE : View.GONE);
      applyAll.setChecked(UserPrefs.getFilterApplyAll());
      okButton.requestFocus();
      // The flag is static and may hold the previous dialog's value, so it is reset on each build.
      wasDialogCancelled = false;
      hideDistant.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
         public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            distantDaysLayout.setVisibility(isChecked ? View.VISIBLE : View.GONE);
         }
      });
      okButton.setOnClickListener(new View.OnClickListener() {
         public void onClick(View v) {
            wasDialogCancelled = false;
            dlg.cancel();
         }
      });
      cancelButton.setOnClickListener(new View.OnClickListener() {
         public void onClick(View v) {
            wasDialogCancelled = true;
            dlg.cancel();
         }
      });
      // Saving happens on dismiss, so OK, back and any other way of closing all save; only the
      // Cancel button skips it. Outside touches do not close this dialog.
      dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
         public void onDismiss(DialogInterface dialog) {
            if(!wasDialogCancelled) {
               UserPrefs.setFilterApplyAll(applyAll.isChecked());
               ArrayList<Long> lists = new ArrayList<>();
               if(applyAll.isChecked()) {
                  lists = DBLocalUtils.getAllListIds();
               } else {
                  lists.clear();
                  lists.add(activity.getDisplayListId());
               }

               for(Long lid : lists) {
                  UserPrefs.setHideDoneTask(lid, hideCompleted.isChecked());
                  UserPrefs.setHideDistant(lid, hideDistant.isChecked());
                  // An empty day field is saved as 0, and the text is parsed once for each list.
                  String enteredText = distantDays.getText().toString();
                  if(Util.empty(enteredText)) {
                     enteredText = "0";
                  }

                  UserPrefs.setDistantDays(lid, Integer.parseInt(enteredText));
               }

               // The task list is requeried so the new filters apply. FILTERING is removed in
               // every case, so the next open reads fresh prefs.
               activity.requeryTaskList();
            }

            activity.removeDialog(FILTERING);
         }
      });
      dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
      dlg.setContentView(dialogLayout);
      dlg.setCancelable(true);
      dlg.setCanceledOnTouchOutside(false);
      return dlg;
   }

   private static Dialog dialogChooseList(final DashboardActivity activity) {
      // This query is called with true, unlike the new-task list picker, which passes false. The
      // list on display starts selected, or the first entry if it is not found.
      int listPos = DBQueries.findPositionOfId(DBQueries.getListSelectQuery(true), activity.getDisplayListId());
      if(listPos < 0) {
         listPos = 0;
      }

      AlertDialog.Builder builder = new AlertDialog.Builder(activity);
      builder.setTitle("Choose List").setCancelable(true).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int id) {
            dialog.cancel();
         }
      }).setSingleChoiceItems(DBQueries.getListSelectQuery(true), listPos, UserPrefs.getShowAccountName()?"name_email":"name", new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int which) {
            Cursor list = DBQueries.getListSelectQuery(true);
            list.moveToPosition(which);
            long selectedListId = list.getLong(0);
            list.close();
            // Choosing the list already on display only closes the dialog and skips the reload.
            if(selectedListId != activity.getDisplayListId()) {
               activity.setDisplayListId(selectedListId);
               activity.onListChanged();
            }

            dialog.cancel();
         }
      });
      AlertDialog alert = builder.create();
      return alert;
   }

   private static Dialog dialogRequiresCustomOrder(final DashboardActivity activity) {
      AlertDialog.Builder builder = new AlertDialog.Builder(activity);
      builder.setMessage("Moving tasks requires 'Custom Order' sorting.\n\nDo you want to switch to Custom Order now?").setIcon(R.drawable.warning).setTitle("Needs Custom Order").setCancelable(true).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int id) {
            // Both sort levels are set to Custom Order for the list on display.
            UserPrefs.setSortOrderBoth(activity.getDisplayListId(), UserPrefs.SORT_CUSTOM_ORDER);
            activity.onSortOrderSelected();
            dialog.cancel();
         }
      }).setNegativeButton("No", new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int id) {
            dialog.cancel();
         }
      });
      AlertDialog alert = builder.create();
      return alert;
   }

   private static Dialog dialogQuickEditName(final DashboardActivity activity) {
      final EditText nameView = new EditText(activity);
      // The field starts with the selected task's stored name. OK saves the text as typed, empty
      // text included.
      nameView.setText(DBLocalUtils.getTaskName(activity.selectedTaskId));
      nameView.setHint("Name");
      nameView.setGravity(Gravity.TOP | Gravity.LEFT);
      nameView.setKeyListener(new TextKeyListener(TextKeyListener.Capitalize.SENTENCES, false));
      AlertDialog.Builder builder = new AlertDialog.Builder(activity);
      builder.setView(nameView).setTitle("Name").setCancelable(true).setPositiveButton("OK", new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int id) {
            DBLocalUtils.renameTask(activity.selectedTaskId, nameView.getText().toString());
            activity.onSelectedTaskChange();
            activity.hideKeyboard((Dialog)dialog, nameView, true);
            dialog.cancel();
         }
      }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int id) {
            activity.hideKeyboard((Dialog)dialog, nameView, true);
            dialog.cancel();
         }
      });
      AlertDialog alert = builder.create();
      activity.showKeyboard(alert, nameView);
      return alert;
   }

   private static Dialog dialogQuickEditDueDate(final DashboardActivity activity) {
      // The picker starts on the task's due date, or on today when it has none.
      int dueDateJulian = DBLocalUtils.getTaskDueDate(activity.selectedTaskId);
      Time targDate = new Time();
      targDate.setToNow();
      if(dueDateJulian > 0) {
         targDate.setJulianDay(dueDateJulian);
      }

      DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
         // Both listeners turn the picked day into a Julian day the same way setNewTaskDate does
         // and write it straight to the selected task. Unlike the draft path, no default reminder
         // is added.
         public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            Time targDate = new Time();
            targDate.set(dayOfMonth, monthOfYear, year);
            targDate.normalize(false);
            int dueDateJulian = Time.getJulianDay(targDate.toMillis(false), TimeZone.getDefault().getOffset(targDate.toMillis(false)) / 1000);
            DBLocalUtils.setTaskDueDate(activity.selectedTaskId, dueDateJulian);
            activity.onSelectedTaskChange();
         }
      };
      CalendarDialog.OnDateChosenListener dateChosenListener = new CalendarDialog.OnDateChosenListener() {
         public void onDateChosen(CalendarDialog dialog, int year, int monthOfYear, int dayOfMonth) {
            Time targDate = new Time();
            targDate.set(dayOfMonth, monthOfYear, year);
            targDate.normalize(false);
            int dueDateJulian = Time.getJulianDay(targDate.toMillis(false), TimeZone.getDefault().getOffset(targDate.toMillis(false)) / 1000);
            DBLocalUtils.setTaskDueDate(activity.selectedTaskId, dueDateJulian);
            activity.onSelectedTaskChange();
         }

         // Removing the date also cancels the task's scheduled reminders and stores -1 repeat days
         // for it.
         public void onDateRemoved(CalendarDialog dialog) {
            DBLocalUtils.setTaskDueDate(activity.selectedTaskId, 0);
            ReminderManager.cancelAllTaskReminders(activity, activity.selectedTaskId);
            DBLocalUtils.setTaskRepeatDays(activity.selectedTaskId, -1, false);
            activity.onSelectedTaskChange();
         }
      };
      Dialog dateDialog;
      // Only the spinner picker gets the Tomorrow and 1 Week shortcuts; the calendar path instead
      // supports removing the date.
      if(UserPrefs.getCalendarDatePicker()) {
         dateDialog = new CalendarDialog(activity, dateChosenListener, targDate.year, targDate.month, targDate.monthDay);
      } else {
         DatePickerDialog datePickerDialog = new DatePickerDialog(activity, dateSetListener, targDate.year, targDate.month, targDate.monthDay);
         dateDialog = datePickerDialog;
         datePickerDialog.setCancelable(true);
         datePickerDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "Tomorrow", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
               dialog.cancel();
               int addDays = 1;
               int dueDateJulian = Util.todayJulian();
               dueDateJulian += addDays;
               DBLocalUtils.setTaskDueDate(activity.selectedTaskId, dueDateJulian);
               activity.onSelectedTaskChange();
            }
         });
         datePickerDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "1 Week", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
               dialog.cancel();
               int addDays = 7;
               int dueDateJulian = Util.todayJulian();
               dueDateJulian += addDays;
               DBLocalUtils.setTaskDueDate(activity.selectedTaskId, dueDateJulian);
               activity.onSelectedTaskChange();
            }
         });
      }

      return dateDialog;
   }

   private static Dialog dialogQuickEditRepeat(final DashboardActivity activity) {
      View repeatLayout = activity.getLayoutInflater().inflate(R.layout.repeat_dialog, null);
      final LinearLayout presetLayout = (LinearLayout)repeatLayout.findViewById(R.id.RepeatPresetLayout);
      final EditText repeatText = (EditText)repeatLayout.findViewById(R.id.RepeatDays);
      final CheckBox repeatFromCompleteCb = (CheckBox)repeatLayout.findViewById(R.id.RepeatFromCompleteDate);
      final CheckBox rolloverCb = (CheckBox)repeatLayout.findViewById(R.id.RepeatRollover);
      final CheckBox rolloverCurrentDayCb = (CheckBox)repeatLayout.findViewById(R.id.RepeatRolloverCurrentDay);
      // Unlike the draft version, the repeat is loaded from the database for the selected task,
      // and each button writes back through DBLocalUtils.
      final DataHelper.RepeatData repeat = DBLocalUtils.getRepeatData(activity.selectedTaskId);
      repeatWeekDays = repeat.daysOfWeek;
      repeatText.setText(repeat.repeatDays > 0?repeat.repeatDays + "":"");
      if(repeat.repeatDays == Util.REPEAT_MONTHLY_CODE) {
         repeatText.setText("Monthly");
      } else if(repeat.repeatDays == Util.REPEAT_YEARLY_CODE) {
         repeatText.setText("Yearly");
      }

      repeatFromCompleteCb.setChecked(repeat.repeatFromComplete);
      rolloverCb.setChecked(repeat.rollover);
      rolloverCurrentDayCb.setVisibility(repeat.rollover ? View.VISIBLE : View.GONE);
      rolloverCurrentDayCb.setChecked(repeat.rolloverCurrentDay);
      repeatLayout.findViewById(R.id.RepeatPresets).setOnClickListener(new View.OnClickListener() {
         public void onClick(View v) {
            if(presetLayout.getVisibility() == 0) {
               presetLayout.setVisibility(View.GONE);
            } else {
               presetLayout.setVisibility(View.VISIBLE);
            }

         }
      });
      repeatLayout.findViewById(R.id.RepeatWeekDays).setOnClickListener(new View.OnClickListener() {
         public void onClick(View v) {
            activity.showDialog(REPEAT_WEEKDAYS);
         }
      });
      repeatLayout.findViewById(R.id.RepeatDaily).setOnClickListener(new View.OnClickListener() {
         public void onClick(View v) {
            repeatText.setText("1");
            presetLayout.setVisibility(View.GONE);
         }
      });
      repeatLayout.findViewById(R.id.RepeatWeekly).setOnClickListener(new View.OnClickListener() {
         public void onClick(View v) {
            repeatText.setText("7");
            presetLayout.setVisibility(View.GONE);
         }
      });
      repeatLayout.findViewById(R.id.RepeatMonthly).setOnClickListener(new View.OnClickListener() {
         public void onClick(View v) {
            repeatText.setText("Monthly");
            presetLayout.setVisibility(View.GONE);
         }
      });
      repeatLayout.findViewById(R.id.RepeatYearly).setOnClickListener(new View.OnClickListener() {
         public void onClick(View v) {
            repeatText.setText("Yearly");
            presetLayout.setVisibility(View.GONE);
         }
      });
      rolloverCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
         public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            rolloverCurrentDayCb.setVisibility(isChecked ? View.VISIBLE : View.GONE);
         }
      });
      AlertDialog.Builder builder = new AlertDialog.Builder(activity);
      builder.setTitle("Task Repeat").setView(repeatLayout).setPositiveButton("OK", new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int which) {
            String days = repeatText.getText().toString();
            if(Util.empty(days)) {
               days = "-1";
            } else if(days.toUpperCase(Locale.US).contains("MONTH")) {
               days = "5301";
            } else if(days.toUpperCase(Locale.US).contains("YEAR")) {
               days = "5302";
            }

            int dayNumber = -1;

            try {
               dayNumber = Integer.parseInt(days);
            } catch (Exception e) {
            }

            // A repeat needs a due date, so a task without one gets today's Julian day stored
            // before the repeat is saved.
            if(dayNumber > 0 && DBLocalUtils.getTaskDueDate(activity.selectedTaskId) <= 0) {
               int dueDateJulian = Util.todayJulian();
               DBLocalUtils.setTaskDueDate(activity.selectedTaskId, dueDateJulian);
            }

            repeat.repeatDays = dayNumber;
            repeat.repeatFromComplete = repeatFromCompleteCb.isChecked();
            repeat.daysOfWeek = repeatWeekDays;
            repeat.rollover = rolloverCb.isChecked();
            repeat.rolloverCurrentDay = rolloverCurrentDayCb.isChecked();
            DBLocalUtils.setRepeatData(repeat, true);
            activity.onSelectedTaskChange();
         }
      }).setNegativeButton("No Repeat", new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int which) {
            // No Repeat saves a default repeat object carrying only the task id, replacing the
            // stored settings.
            DataHelper.RepeatData clearRepeat = new DataHelper.RepeatData();
            clearRepeat.taskId = repeat.taskId;
            DBLocalUtils.setRepeatData(clearRepeat, true);
            activity.onSelectedTaskChange();
         }
      }).setCancelable(false);
      AlertDialog dialog = builder.create();
      return dialog;
   }

   private static Dialog dialogRepeatWeekDays(final DashboardActivity activity) {
      // Seven entries, one per week day, each checked when its bit is set in repeatWeekDays.
      String[] items = new String[7];
      boolean[] checkedItems = new boolean[items.length];

      for(int i = 0; i < items.length; ++i) {
         // Day numbers start at 1 for Sunday, so index i maps to bit i with Sunday at bit 0.
         items[i] = DateUtils.getDayOfWeekString(i + 1, DateUtils.LENGTH_LONG);
         int mask = 1 << i;
         checkedItems[i] = (repeatWeekDays & mask) == mask;
      }

      DialogInterface.OnMultiChoiceClickListener listener = new DialogInterface.OnMultiChoiceClickListener() {
         public void onClick(DialogInterface dialog, int which, boolean isChecked) {
            if(isChecked) {
               // Each click updates the shared mask at once. Example: starting from 127,
               // unchecking index 1 gives 127 & ~2 = 125, and checking it again gives 125 | 2 =
               // 127. The repeat dialog reads the mask only when its own OK is pressed.
               repeatWeekDays |= 1 << which;
            } else {
               repeatWeekDays &= ~(1 << which);
            }

         }
      };
      AlertDialog.Builder builder = new AlertDialog.Builder(activity);
      // OK only closes the dialog. The mask already holds the changes, so closing with back keeps
      // them too.
      builder.setTitle("Week Days").setCancelable(true).setPositiveButton("OK", new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int which) {
            dialog.cancel();
         }
      });
      builder.setMultiChoiceItems(items, checkedItems, listener);
      AlertDialog dialog = builder.create();
      dialog.setCancelable(true);
      dialog.setCanceledOnTouchOutside(false);
      return dialog;
   }

   private static Dialog dialogQuickEditNotes(final DashboardActivity activity) {
      View notesLayout = activity.getLayoutInflater().inflate(R.layout.task_notes_dialog, null);
      final EditText notesView = (EditText)notesLayout.findViewById(R.id.TaskNotes);
      // The field starts with the stored notes, and OK writes them back before the dashboard
      // refresh.
      notesView.setText(DBLocalUtils.getTaskNotes(activity.selectedTaskId));
      AlertDialog.Builder builder = new AlertDialog.Builder(activity);
      builder.setView(notesLayout).setTitle("Notes").setCancelable(true).setPositiveButton("OK", new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int id) {
            DBLocalUtils.setNotes(activity.selectedTaskId, notesView.getText().toString());
            activity.onSelectedTaskChange();
            activity.hideKeyboard((Dialog)dialog, notesView, true);
            dialog.cancel();
         }
      }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int id) {
            activity.hideKeyboard((Dialog)dialog, notesView, true);
            dialog.cancel();
         }
      });
      AlertDialog alert = builder.create();
      activity.showKeyboard(alert, notesView);
      return alert;
   }

   private static Dialog dialogConfirmListDelete(final DashboardActivity activity) {
      String listName = DBLocalUtils.getListName(activity.getDisplayListId(), "Unnamed List");
      AlertDialog.Builder builder = new AlertDialog.Builder(activity);
      builder.setMessage("Are you sure you want to delete '" + listName + "'? " + "All the tasks in this list will also be deleted.\n" + "This can be undone in the Settings menu as long as the " + "account is not removed from GTO.").setIcon(R.drawable.warning).setTitle("Confirm Delete").setCancelable(true).setPositiveButton("Delete", new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int id) {
            // The account and the offline check are worked out when Delete is pressed, from the
            // list on display.
            long accountId = DBLocalUtils.getListAccountId(activity.getDisplayListId());
            boolean isOffline = Util.equalNoCase(activity.getString(R.string.offline_task_account_email), DBLocalUtils.getAccountEmail(accountId));
            // The offline account has to keep at least one list
            if(isOffline && DBLocalUtils.getActiveListCount(accountId) <= 1) {
               // The delete is refused with an explanation when this is the offline account's last
               // active list.
               activity.showDialog(DELETE_OFFLINE_LIST);
            } else {
               // The quick-add id is read before the list is deleted. It is compared while the
               // display list id still names the deleted list, and only then is the display list
               // cleared. A quick-add list that was deleted is replaced by getMaxUndeletedListId.
               long quickAddId = UserPrefs.getQuickAddListId();
               DBLocalUtils.deleteList(activity.getDisplayListId());
               ServerSync.syncAccountSendOnly(accountId, activity, activity, activity.syncStatusHandler);
               if(quickAddId == activity.getDisplayListId()) {
                  UserPrefs.setQuickAddListId(DBLocalUtils.getMaxUndeletedListId());
               }

               activity.setDisplayListId(-1L);
               activity.finishEditList();
            }

         }
      }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int id) {
            dialog.cancel();
         }
      });
      AlertDialog alert = builder.create();
      return alert;
   }

   private static Dialog dialogDeleteOfflineList(final DashboardActivity activity) {
      AlertDialog.Builder builder = new AlertDialog.Builder(activity);
      builder.setMessage("The Offline Tasks account must have at least one list.\n\nTo delete this list, first create a new list in the Offline Tasks account.").setIcon(R.drawable.warning).setTitle("Cannot Delete").setCancelable(true).setPositiveButton("OK", new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int id) {
            dialog.cancel();
         }
      });
      AlertDialog alert = builder.create();
      return alert;
   }

   private static Dialog dialogSyncError(final DashboardActivity activity) {
      String message;
      // An ERROR status shows the stored error text; any other status shows a general message.
      if(ServerSync.getStatus() == ServerSync.SyncStatus.ERROR) {
         message = "GTO encountered an error while syncing:\n\n" + ServerSync.getError();
      } else {
         message = "GTO was not able to sync with the Google servers. Please exit GTO and try again in a few minutes.";
      }

      AlertDialog.Builder builder = new AlertDialog.Builder(activity);
      builder.setMessage(message).setIcon(R.drawable.warning).setTitle("Sync Error").setCancelable(true).setPositiveButton("OK", new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int id) {
            dialog.cancel();
         }
      }).setNegativeButton("Disable these messages", new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int id) {
            // The second button also turns off the sync-error pref before closing.
            UserPrefs.setShowSyncErrors(false);
            dialog.cancel();
         }
      });
      AlertDialog alert = builder.create();
      return alert;
   }

   private static Dialog dialogConvertingNewAPI(final DashboardActivity activity) {
      String message = "Starting with the latest update, GTO is using a new system to sync tasks. This means faster and more reliable syncing than before. Right now GTO is doing a few syncs and converting things over to the new system.\n\nDuring the conversion, it's possible that a few tasks might get duplicated. This is a one-time thing, and most phones won't have this problem. But if you do notice any duplicates, it's safe to delete them.\n\nIf you have any other problems with GTO, you can contact Acme Apps support at support@acme-apps.example.";
      AlertDialog.Builder builder = new AlertDialog.Builder(activity);
      builder.setMessage(message).setIcon(UserPrefs.iconResource()).setTitle("New Sync System").setCancelable(true).setPositiveButton("OK", new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int id) {
            activity.removeDialog(CONVERTING_NEW_API);
            dialog.cancel();
         }
      });
      AlertDialog alert = builder.create();
      return alert;
   }

   public static Dialog dialogGenericMessage(final Activity activity, String title, String message) {
      AlertDialog.Builder builder = new AlertDialog.Builder(activity);
      // Takes any Activity and shows an info icon, the title and one OK button; a null title or
      // message from the caller is passed on as it is.
      builder.setMessage(message).setIcon(android.R.drawable.ic_dialog_info).setTitle(title).setCancelable(true).setPositiveButton("OK", new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int id) {
            // GENERIC_MESSAGE is removed even when this dialog was shown directly, as from
            // showComplexSortHelp.
            activity.removeDialog(GENERIC_MESSAGE);
            dialog.cancel();
         }
      });
      AlertDialog alert = builder.create();
      return alert;
   }

   private static Dialog dialogNonSystemAccount(final DashboardActivity activity, String accountName) {
      // The account name appears twice in the message, which is built once when the dialog is
      // created.
      String message = "The account '" + accountName + "' needs to be added to the system settings.\n\n" + "Go to the System Settings, select Accounts, then add '" + accountName + "' as a new account.\n\n" + "If any lists in this account are duplicated during the next sync, " + "please wait for the sync to finish and delete the duplicates. " + "This will only happen once.";
      AlertDialog.Builder builder = new AlertDialog.Builder(activity);
      builder.setMessage(message).setIcon(UserPrefs.iconResource()).setTitle("Non-System Account").setCancelable(true).setPositiveButton("OK", new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int id) {
            activity.removeDialog(NON_SYSTEM_ACCOUNT);
            dialog.cancel();
         }
      }).setNeutralButton("System Settings", new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int which) {
            Intent settingsIntent = new Intent(Settings.ACTION_SETTINGS);
            activity.startActivity(settingsIntent);
         }
      });
      AlertDialog alert = builder.create();
      return alert;
   }

   private static Dialog dialogLoadPrefsBackup(final DashboardActivity activity) {
      AlertDialog.Builder builder = new AlertDialog.Builder(activity);
      builder.setTitle("Restore Settings").setIcon(R.drawable.warning).setMessage("A settings file from another installation of GTO was found.\n\nWould you like to restore your saved settings, or continue with the default settings?").setPositiveButton("Restore From Save", new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int which) {
            // The check flag is written false before loadPreferences and again after it, so it
            // ends false whatever the restored values hold. Prefs are then reloaded, three
            // features are turned on unless the build is lite, and the dashboard restarts so the
            // restored settings apply.
            UserPrefs.getSharedPrefs(activity).edit().putBoolean("needToCheckForPrefBackup", false).commit();
            LocalPrefsBackup.loadPreferences(activity);
            UserPrefs.getSharedPrefs(activity).edit().putBoolean("needToCheckForPrefBackup", false).commit();
            UserPrefs.init(activity);
            if(!UserPrefs.isLite()) {
               UserPrefs.enableCalendarDatePicker();
               UserPrefs.enableAcceptCalendarDayOnClick();
               UserPrefs.enableCollapseTasks();
            }

            reloadApp(activity);
         }
      }).setNegativeButton("Default", new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int which) {
            // Default keeps the current settings and only turns the check flag off.
            UserPrefs.getSharedPrefs(activity).edit().putBoolean("needToCheckForPrefBackup", false).commit();
            dialog.cancel();
         }
      });
      return builder.create();
   }

   private static void reloadApp(final DashboardActivity activity) {
      Intent intent = new Intent(activity, DashboardActivity.class);
      // Transitions are suppressed both before and after finish, and the intent asks for no
      // animation, so the restart is not animated. The reloadApp extra tells the new dashboard it
      // was started this way.
      activity.overridePendingTransition(0, 0);
      intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
      intent.putExtra("reloadApp", true);
      activity.finish();
      activity.overridePendingTransition(0, 0);
      activity.startActivity(intent);
   }

   private static Dialog dialogSelectReminderNewTask(final DashboardActivity activity) {
      // The draft's reminders are copied to an array and bound to task id -1.
      return dialogSelectReminder(activity, newTaskReminders.toArray(new DataHelper.ReminderData[0]), -1L);
   }

   private static Dialog dialogSelectReminder(final DashboardActivity activity, final DataHelper.ReminderData[] reminders, final long taskId) {
      // One slot more than the reminders holds the Add entry. Example: two reminders give three
      // entries, and index 2 adds a new one.
      String[] reminderDescriptions = new String[reminders.length + 1];

      for(int i = 0; i < reminders.length; ++i) {
         reminderDescriptions[i] = reminders[i].describe(false);
      }

      // The last entry adds a new reminder
      final int newReminderIndex = reminderDescriptions.length - 1;
      reminderDescriptions[newReminderIndex] = "Add Reminder...";
      ArrayAdapter<String> reminderSelectList = new ArrayAdapter<>(activity, UserPrefs.isThemeDark()?R.layout.general_spinner_row_dark:R.layout.general_spinner_row, R.id.RowText, reminderDescriptions);
      DialogInterface.OnClickListener reminderClickListener = new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int which) {
            // An existing reminder is passed on with orderInTask set to its index, so a later save
            // or delete can replace or remove that entry in the draft list. Add passes a new
            // reminder with -1.
            if(which >= newReminderIndex) {
               activity.selectedReminder = new DataHelper.ReminderData();
               activity.selectedReminder.orderInTask = -1;
            } else {
               activity.selectedReminder = reminders[which];
               activity.selectedReminder.orderInTask = which;
            }

            // The task id is set in either case; -1 makes the detail dialog's callbacks treat the
            // reminder as part of the draft.
            activity.selectedReminder.taskId = taskId;
            activity.showDialog(REMINDER_DETAIL);
         }
      };
      AlertDialog.Builder builder = new AlertDialog.Builder(activity);
      builder.setTitle("Reminders").setPositiveButton("OK", new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int id) {
            dialog.cancel();
         }
      }).setAdapter(reminderSelectList, reminderClickListener);
      AlertDialog dialog = builder.create();
      dialog.setCancelable(true);
      dialog.setCanceledOnTouchOutside(true);
      return dialog;
   }

   private static Dialog dialogReminderDetail(final DashboardActivity activity) {
      ReminderDialog.OnReminderUpdateListener listener = new ReminderDialog.OnReminderUpdateListener() {
         public void onSaveReminder(ReminderDialog dialog, DataHelper.ReminderData reminderData) {
            // Whether to reopen the reminder list is decided before the save adds the new entry.
            // Example: saving a draft's first reminder returns to the new-task dialog, while
            // saving a second reopens the list showing both.
            boolean showReminderChooseDialog;
            // A negative task id means the reminder belongs to the task being created
            if(reminderData.taskId < 0L) {
               if(newTaskReminders.size() > 0) {
                  showReminderChooseDialog = true;
               } else {
                  showReminderChooseDialog = false;
               }

               // orderInTask -1 appends; otherwise the entry at that index is replaced. A draft
               // with a reminder also needs a date, so today is set when it is missing.
               if(reminderData.orderInTask < 0) {
                  newTaskReminders.add(reminderData);
               } else {
                  newTaskReminders.set(reminderData.orderInTask, reminderData);
               }

               assertNewTaskDueDateSet();
               refreshNewTaskReminderButton();
            } else {
               if(DBLocalUtils.getReminderCount(reminderData.taskId) > 0) {
                  showReminderChooseDialog = true;
               } else {
                  showReminderChooseDialog = false;
               }

               // Stored reminders are written by their database id, and assertDueDateSet covers
               // the due date of the stored task.
               DBLocalUtils.upsertReminder(reminderData.reminderDbId, reminderData, true);
               DBLocalUtils.assertDueDateSet(reminderData.taskId);
               activity.onSelectedTaskChange();
            }

            // Both list ids are removed, so a reopened list is rebuilt with the current reminders.
            activity.removeDialog(REMINDER_CHOOSE_NEW_TASK);
            activity.removeDialog(REMINDER_CHOOSE_SELECTED_TASK);
            if(showReminderChooseDialog) {
               activity.showDialog(reminderData.taskId < 0L?REMINDER_CHOOSE_NEW_TASK:REMINDER_CHOOSE_SELECTED_TASK);
            }

         }

         public void onDeleteReminder(ReminderDialog dialog, DataHelper.ReminderData reminderData) {
            // Deleting a reminder that was never added (orderInTask -1) only refreshes the button
            // or the task; nothing is removed.
            if(reminderData.orderInTask < 0) {
               if(reminderData.taskId < 0L) {
                  refreshNewTaskReminderButton();
               } else {
                  activity.onSelectedTaskChange();
               }

               activity.removeDialog(REMINDER_CHOOSE_NEW_TASK);
               activity.removeDialog(REMINDER_CHOOSE_SELECTED_TASK);
            } else {
               boolean showReminderChooseDialog;
               if(reminderData.taskId < 0L) {
                  // Draft reminders are removed by index, which shifts later ones down; the list
                  // reopens only if any remain.
                  newTaskReminders.remove(reminderData.orderInTask);
                  if(newTaskReminders.size() > 0) {
                     showReminderChooseDialog = true;
                  } else {
                     showReminderChooseDialog = false;
                  }

                  refreshNewTaskReminderButton();
               } else {
                  DBLocalUtils.deleteReminder(activity, reminderData.reminderDbId);
                  if(DBLocalUtils.getReminderCount(reminderData.taskId) > 0) {
                     showReminderChooseDialog = true;
                  } else {
                     showReminderChooseDialog = false;
                  }

                  activity.onSelectedTaskChange();
               }

               activity.removeDialog(REMINDER_CHOOSE_NEW_TASK);
               activity.removeDialog(REMINDER_CHOOSE_SELECTED_TASK);
               if(showReminderChooseDialog) {
                  activity.showDialog(reminderData.taskId < 0L?REMINDER_CHOOSE_NEW_TASK:REMINDER_CHOOSE_SELECTED_TASK);
               }
            }

         }

         public void onRequestRingtoneActivity(Intent ringtonePickerIntent, ReminderDialog.OnRingtoneChosenCallback rcc) {
            activity.ringtoneChosenCallback = rcc;
            // The callback is stored on the activity so the ringtone result can reach the reminder
            // dialog.
            activity.startActivityForResult(ringtonePickerIntent, DashboardActivity.REQUEST_SET_RINGTONE);
         }
      };
      ReminderDialog dialog = new ReminderDialog(activity, listener, activity.selectedReminder);
      return dialog;
   }

   /**
    * Shows the Google sign-in page in a WebView. The page title carries the authorization code,
    * which a background thread exchanges for tokens and the account's email. The account is then
    * added or updated and synced, and the dialog is removed however the exchange ends.
    */
   @SuppressLint({"SetJavaScriptEnabled"})
   private static Dialog dialogAccountWebview(final DashboardActivity activity) {
      Dialog dialog = new Dialog(activity);
      View dialogLayout = activity.getLayoutInflater().inflate(R.layout.account_webview_dialog, null);
      WebView webview = (WebView)dialogLayout.findViewById(R.id.AccountWebView);
      // The auth URL uses the out-of-band redirect, under which the code comes back in the page
      // title rather than by redirect. It asks for the tasks and userinfo.email scopes.
      String url = ServerSync.serverUrl(ServerSync.GOOGLE_ACCOUNTS_URL) + "o/oauth2/auth";
      url = url + "?response_type=code";
      url = url + "&client_id=" + ServerSync.getClientID();
      url = url + "&redirect_uri=urn:ietf:wg:oauth:2.0:oob";
      url = url + "&scope=https%3A%2F%2Fwww.googleapis.com%2Fauth%2Ftasks+https%3A%2F%2Fwww.googleapis.com%2Fauth%2Fuserinfo.email";
      url = url + "&state=";
      webview.setWebViewClient(new WebViewClient() {
         // Returning false lets the WebView load every link itself instead of handing it to
         // another app.
         public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return false;
         }
      });
      webview.setWebChromeClient(new WebChromeClient() {
         public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            // After sign-in the page title carries the authorization code
            if(!Util.empty(title)) {
               String codePrefix = "SUCCESS CODE=";
               int codeIndex = title.toUpperCase(Locale.US).indexOf(codePrefix);
               if(codeIndex >= 0) {
                  // The prefix is searched for in an uppercased copy, but the code is cut from the
                  // original title, so its case is kept. Example: the title 'Success code=XYZ'
                  // yields 'XYZ'.
                  final String code = title.substring(codeIndex + codePrefix.length());
                  // The exchange talks to the server, so it runs off the UI thread.
                  new Thread() {
                     public void run() {
                        tokenExchange: {
                           try {
                              // The code is exchanged at the token endpoint as a form post, and a
                              // reply without access_token raises an error.
                              List<NameValuePair> nameValuePairs = new ArrayList<>();
                              nameValuePairs.add(new BasicNameValuePair("code", code));
                              nameValuePairs.add(new BasicNameValuePair("client_id", ServerSync.getClientID()));
                              nameValuePairs.add(new BasicNameValuePair("client_secret", ServerSync.getClientSecret()));
                              nameValuePairs.add(new BasicNameValuePair("redirect_uri", "urn:ietf:wg:oauth:2.0:oob"));
                              nameValuePairs.add(new BasicNameValuePair("grant_type", "authorization_code"));
                              HttpClient httpclient = new DefaultHttpClient();
                              HttpPost httppost = new HttpPost(ServerSync.serverUrl(ServerSync.GOOGLE_ACCOUNTS_URL) + "o/oauth2/token");
                              httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                              HttpResponse response = httpclient.execute(httppost);
                              JSONObject jsonResponse = new JSONObject(EntityUtils.toString(response.getEntity()));
                              if(!jsonResponse.has("access_token")) {
                                 throw new Exception("Could not get access token.");
                              }

                              newAccountAccessToken = jsonResponse.getString("access_token");
                              // A refresh token may be missing from the reply, as when the account
                              // signs in again. The account then keeps the one it has.
                              newAccountRefreshToken = jsonResponse.has("refresh_token") ? jsonResponse.getString("refresh_token") : null;

                              // The access token is then used to fetch the account's email from
                              // the userinfo endpoint; a reply without an email also raises an
                              // error.
                              HttpClient userInfoClient = new DefaultHttpClient();
                              HttpGet httpget = new HttpGet(ServerSync.serverUrl(ServerSync.GOOGLE_API_URL) + "oauth2/v2/userinfo");
                              httpget.setHeader("Authorization", "OAuth " + newAccountAccessToken);
                              response = userInfoClient.execute(httpget);
                              JSONObject userInfo = new JSONObject(EntityUtils.toString(response.getEntity()));
                              if(!userInfo.has("email")) {
                                 throw new Exception("Could not get email for account.");
                              }

                              newAccountEmail = userInfo.getString("email");
                           } catch (Exception e) {
                              Dbg.log("dialogAccountWebview", e);
                              break tokenExchange;
                           } finally {
                              activity.runOnUiThread(new Runnable() {
                                 public void run() {
                                    activity.removeDialog(ACCOUNT_WEBVIEW);
                                 }
                              });
                           }

                           // A new email is added as a non-automatic account and its tokens are
                           // saved. An existing non-automatic account gets the new tokens. An
                           // automatic account is left alone and not synced. The refresh token is
                           // stored only when the reply had one.
                           long accountId = DBLocalUtils.getAccountId(newAccountEmail);
                           boolean saveTokens;
                           if(accountId < 0L) {
                              saveTokens = true;
                              accountId = DBLocalUtils.addAccount(newAccountEmail, false);
                           } else if(!DBLocalUtils.isAccountAutomatic(accountId)) {
                              saveTokens = true;
                           } else {
                              saveTokens = false;
                           }

                           if(saveTokens) {
                              ServerSync.setAccessToken(activity, newAccountEmail, newAccountAccessToken);
                              if(newAccountRefreshToken != null) {
                                 ServerSync.setRefreshToken(activity, newAccountEmail, newAccountRefreshToken);
                              }
                              ServerSync.syncAccount(accountId, ServerSync.SyncType.FULL_MANUAL, activity, activity, activity.syncStatusHandler);
                           }
                           return;
                        }
                     }
                  }.start();
               }
            }

         }
      });
      // JavaScript is enabled before the page loads, so the sign-in page's scripts run.
      webview.getSettings().setJavaScriptEnabled(true);
      webview.loadUrl(url);
      dialog.setCancelable(true);
      dialog.setCanceledOnTouchOutside(false);
      dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
      dialog.setContentView(dialogLayout);
      return dialog;
   }

   private static Dialog dialogTaskColor(final DashboardActivity activity, final long taskId) {
      ColorPickerDialog.OnColorChangedListener listener = new ColorPickerDialog.OnColorChangedListener() {
         public void colorChanged(int color) {
            // A negative id means the draft, and the color is kept until createTask saves it.
            // Otherwise the color is written to the task at once and the dashboard is refreshed.
            if(taskId < 0L) {
               newTaskColor = color;
            } else {
               DBLocalUtils.setTaskColor(taskId, color);
               activity.onSelectedTaskChange();
            }

         }
      };
      // The picker starts on the draft color or on the task's stored color.
      int initialColor = taskId < 0L?newTaskColor:DBLocalUtils.getTaskColor(taskId);
      ColorPickerDialog dialog = new ColorPickerDialog(activity, listener, initialColor);
      return dialog;
   }
}
