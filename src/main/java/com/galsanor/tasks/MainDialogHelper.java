/*
 * Builds every dialog the dashboard screen shows: account and list management, new-task entry,
 * quick edits of the selected task, confirmations and informational messages. The activity passes
 * a dialog id to createDialog, which picks one builder per id and removes the dialog again on
 * dismiss, so it is rebuilt from current data the next time it is shown. Builders read and write
 * the activity's public fields, such as selectedTaskId, displayListId and accountToDeleteId, and
 * save changes through DBLocalUtils, UserPrefs, ServerSync and ReminderManager. The new-task
 * dialog and its due date, notes, repeat and reminder sub-dialogs share static fields that hold
 * the pending task's settings. createTask writes those settings to the database and then resets
 * them.
 */
package com.galsanor.tasks;

import android.accounts.Account;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.Time;
import android.text.method.TextKeyListener;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.google.api.client.googleapis.extensions.android2.auth.GoogleAccountManager;
import com.galsanor.tasks.db.DBLocalUtils;
import com.galsanor.tasks.db.DBQueries;
import com.galsanor.tasks.db.TaskProvider;
import com.galsanor.tasks.reminder.ReminderManager;
import com.galsanor.tasks.sync2.ServerSync;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.TimeZone;

/**
 * Instances are only created to serve as picker callbacks. The date, calendar and time callbacks
 * write the shared static new-task fields, so a fresh instance made for each picker behaves
 * exactly like any other.
 */
public class MainDialogHelper
    implements DatePickerDialog.OnDateSetListener, CalendarDialog.OnDateChosenListener, TimePickerDialog.OnTimeSetListener // For the new task widgets
{
  /**
   * These ids are handed to the activity's showDialog and matched one by one in createDialog, so
   * each value must stay distinct. The numbering has gaps, so adding a dialog only takes an unused
   * value plus a matching branch in createDialog.
   */
  public static final int CONFIRM_ACCOUNT_DELETE     = 4;
  public static final int CHOOSE_EDIT_LIST           = 6;
  public static final int NEW_LIST_NAME              = 7;
  public static final int NEW_TASK                   = 8;
  public static final int TRIAL                      = 9;
  public static final int UPDATE_DETAILS             = 10;
  public static final int CHOOSE_ACCOUNT             = 11;
  public static final int ABOUT                      = 12;
  public static final int EULA                       = 13;
  public static final int CONFIRM_TASK_DELETE        = 15;
  public static final int INTRODUCTION               = 16;
  public static final int NEW_TASK_DUE_DATE          = 17;
  public static final int NEW_TASK_NOTES             = 18;
  public static final int NEW_TASK_REPEAT            = 19;
  public static final int NEW_TASK_REMINDER          = 20;
  public static final int CONFIRM_CLEAR_ALL_COMPLETED= 21;
  public static final int CHOOSE_SORT_ORDER          = 22;
  public static final int CHOOSE_LIST                = 23;
  public static final int REQUIRES_CUSTOM_ORDER      = 24;
  public static final int QUICK_EDIT_NAME            = 25;
  public static final int QUICK_EDIT_DUE_DATE        = 26;
  public static final int QUICK_EDIT_REPEAT          = 27;
  public static final int QUICK_EDIT_REMINDER        = 28;
  public static final int QUICK_EDIT_NOTES           = 29;
  public static final int CONFIRM_LIST_DELETE        = 30;
  public static final int CONFIRM_CLEAR_LIST_COMPLETED=31;
  public static final int DELETE_OFFLINE_LIST        = 32;
  public static final int SYNC_ERROR                 = 33;
  public static final int NEW_SUBTASK                = 34;
  public static final int CONVERTING_NEW_API         = 35;

  /**
   * createDialog builds this only when it receives a Bundle; the title and message come from that
   * Bundle's "title" and "message" strings.
   */
  public static final int GENERIC_MESSAGE            = 36; // Message with specified title and text.

  /**
   * Holds the parent task id for the task being entered, or -1 for a top-level task. createDialog
   * sets it before building the new-task dialog, and createTask reads it to choose the parent and
   * the list. The Create and Cancel buttons set it back to -1.
   */
  private static long newTaskParent = -1;
  
  /**
   * Create and return a dialog with a particular id.
   * 
   * @param id The id of the dialog to create as defined in this class.
   * @return the dialog that is created.
   */
  public static Dialog createDialog(final int id, Bundle data, final DashboardActivity activity)
  {
    // Stays null for an id with no branch below, for NEW_SUBTASK when no task is selected, and for
    // GENERIC_MESSAGE without a data Bundle. In those cases null is returned to the caller
    // unchanged.
    Dialog dialog = null;
    
    if (id == CONFIRM_ACCOUNT_DELETE) dialog = dialogConfirmAccountDelete(activity);
    else if (id == CHOOSE_EDIT_LIST) dialog = dialogChooseEditList(activity);
    else if (id == NEW_LIST_NAME) dialog = dialogNewListName(activity);
    else if (id == NEW_TASK)
    {
      // The field is static, so it is reset here. Otherwise a parent left over from an earlier
      // subtask entry would turn this plain new task into a subtask.
      newTaskParent = -1;
      dialog = dialogNewTask(activity);
    }
    else if (id == NEW_SUBTASK)
    {
      // A subtask needs a selected task to attach to, and selectedTaskId is -1 when nothing is
      // selected. In that case no dialog is built and null is returned.
      if (activity.selectedTaskId > -1)
      {
        newTaskParent = activity.selectedTaskId;
        dialog = dialogNewTask(activity);
      }
    }
    else if (id == TRIAL) dialog = dialogTrial(activity);
    else if (id == UPDATE_DETAILS) dialog = dialogUpdateDetails(activity);
    else if (id == CHOOSE_ACCOUNT) dialog = dialogChooseAccount(activity);
    else if (id == ABOUT) dialog = dialogAbout(activity);
    else if (id == EULA) dialog = dialogEula(activity);
    else if (id == CONFIRM_TASK_DELETE) dialog = dialogConfirmTaskDelete(activity);
    else if (id == INTRODUCTION) dialog = dialogIntroduction(activity);
    else if (id == NEW_TASK_DUE_DATE) dialog = dialogNewTaskDueDate(activity);
    else if (id == NEW_TASK_NOTES) dialog = dialogNewTaskNotes(activity);
    else if (id == NEW_TASK_REPEAT) dialog = dialogNewTaskRepeat(activity);
    else if (id == NEW_TASK_REMINDER) dialog = dialogNewTaskReminder(activity);
    else if (id == CONFIRM_CLEAR_ALL_COMPLETED) dialog = dialogConfirmClearCompleted(activity);
    else if (id == CHOOSE_SORT_ORDER) dialog = dialogChooseSortOrder(activity);
    else if (id == CHOOSE_LIST) dialog = dialogChooseList(activity);
    else if (id == REQUIRES_CUSTOM_ORDER) dialog = dialogRequiresCustomOrder(activity);
    else if (id == QUICK_EDIT_NAME) dialog = dialogQuickEditName(activity);
    else if (id == QUICK_EDIT_DUE_DATE) dialog = dialogQuickEditDueDate(activity);
    else if (id == QUICK_EDIT_REPEAT) dialog = dialogQuickEditRepeat(activity);
    else if (id == QUICK_EDIT_REMINDER) dialog = dialogQuickEditReminder(activity);
    else if (id == QUICK_EDIT_NOTES) dialog = dialogQuickEditNotes(activity);
    else if (id == CONFIRM_LIST_DELETE) dialog = dialogConfirmListDelete(activity);
    else if (id == CONFIRM_CLEAR_LIST_COMPLETED) dialog = dialogConfirmClearListCompleted(activity);
    else if (id == DELETE_OFFLINE_LIST) dialog = dialogDeleteOfflineList(activity);
    else if (id == SYNC_ERROR) dialog = dialogSyncError(activity);
    else if (id == CONVERTING_NEW_API) dialog = dialogConvertingNewAPI(activity);
    else if (id == GENERIC_MESSAGE && data != null)
    {
      // The builder receives whatever getString returns for these keys, including when a key is
      // missing from the Bundle.
      String title = data.getString("title");
      String message = data.getString("message");
      dialog = dialogGenericMessage(activity, title, message);
    }
    
    // The dismiss listener makes the activity forget the dialog. The next showDialog with the same
    // id then calls back here and builds a fresh dialog from the current selected task, displayed
    // list or sync error, instead of reshowing an old instance with stale text.
    if (dialog != null)
    {
      final int dialogId = id;
      dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
      {
        public void onDismiss(DialogInterface dialog) { activity.removeDialog(dialogId); }
      });
    }
    
    return dialog;
  }
  
  /** Display a dialog with a list of Google accounts. Allow the user to
   *  add or remove accounts.
   */
  public static Dialog dialogChooseAccount(final DashboardActivity activity)
  {
    // Entries are lowercased email addresses. The same list later supplies the row labels, the
    // checked flags and the lookup in the click listener, so its indexes must line up across all
    // three.
    ArrayList<String> menu = new ArrayList<String>();
    
    // Add all the Google accounts we can find.
    Account googleAccounts[] = new GoogleAccountManager(activity).getAccounts();
    // Lowercasing lets the contains check below treat two spellings of one address as duplicates,
    // so "Me@x" from the system and "me@x" from the database produce a single row.
    for(int i=0; i<googleAccounts.length; i++) menu.add(googleAccounts[i].name.toLowerCase());
	
    // Add all the accounts from our database that are not already in the list,
    // removing duplicates.
    // Make sure the "Offline Tasks" account is not displayed.
    String offlineAccountEmail = activity.getString(R.string.offline_task_account_email);
    // Adds accounts known only to the local database, such as ones no longer registered on the
    // device. The offline account is skipped, so it never appears here and cannot be checked or
    // unchecked.
    Cursor c = DBQueries.getAccountsQuery();
    while (c.moveToNext())
    {
      String accountEmail = c.getString(c.getColumnIndex("email")).toLowerCase();
      if (!menu.contains(accountEmail))
      {
        if (!Util.equalNoCase(accountEmail, offlineAccountEmail))
        {
          menu.add(accountEmail);
        }
      }
    }
    c.close();
    
    // Select the account in the menu that are in our DB.
    boolean[] checked = new boolean[menu.size()];
    for (int i = 0; i < menu.size(); i++)
    {
      // An account shows as checked when the database knows its email; getAccountId returns -1 for
      // an unknown email.
      if (DBLocalUtils.getAccountId(menu.get(i)) != -1)
      {
        checked[i] = true;
      }
      else
      {
        checked[i] = false;
      }
    }

    // Gives the anonymous listener below a final reference to the same list that labels the rows,
    // so the "which" index it receives points at the right address.
    final ArrayList<String> accountNames = menu;
    
    DialogInterface.OnMultiChoiceClickListener listener = new DialogInterface.OnMultiChoiceClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int which, boolean isChecked)
      {
        String accountEmail = accountNames.get(which).toLowerCase();

        // Checking a row adds the account only when it is not already active, then starts a full
        // manual sync. The new account's id is taken as getMaxAccountId, which relies on the
        // newest account row having the largest id.
        if (isChecked)
        {
          if (!DBLocalUtils.isAccountActive(DBLocalUtils.getAccountId(accountEmail)))
          {
            DBLocalUtils.addAccount(accountEmail);
            ServerSync.syncAccount(DBLocalUtils.getMaxAccountId(), ServerSync.SyncType.FULL_MANUAL, activity, activity, activity.syncStatusHandler);
          }
        }
        else
        {
          // Unchecking does not delete anything yet. The id is stored on the activity, and the
          // confirmation dialog reads that field when it is built, so the field must be set before
          // showDialog is called.
          activity.accountToDeleteId = DBLocalUtils.getAccountId(accountEmail);
          activity.showDialog(CONFIRM_ACCOUNT_DELETE);
        }    
      }
    };
    
    AlertDialog.Builder builder;

    builder = new AlertDialog.Builder(activity);
    builder.setTitle("Accounts")
           .setCancelable(true)
           .setNeutralButton("System Settings", new DialogInterface.OnClickListener()
           {
            public void onClick(DialogInterface dialog, int id)
            {
              // Opens the general system settings screen, where accounts can be added. New
              // accounts appear the next time this dialog is built, because it is rebuilt after
              // each dismiss.
              Intent marketIntent = new Intent(android.provider.Settings.ACTION_SETTINGS);
              activity.startActivity(marketIntent);
            }
          });
    
    // With no accounts at all, a hint message is shown instead of an empty choice list.
    if (accountNames.isEmpty())
    {
      builder.setMessage("No accounts found.\n\nAdd one in the system settings Accounts screen.");
    }
    else
    {
      builder.setMultiChoiceItems(accountNames.toArray(new String[0]), checked, listener);
    }
    AlertDialog pickAccountDialog = builder.create();

    pickAccountDialog.setCancelable(true);

    return pickAccountDialog;
  }

  /**
   * Confirmation dialog for deleting an account.
   */
  public static Dialog dialogConfirmAccountDelete(final DashboardActivity activity)
  {
    // accountToDeleteId is read when the dialog is built, so the caller must set it first. The
    // email is lowercased so the offline-account comparison and the message text use the same
    // spelling.
    final String accountEmail = DBLocalUtils.getAccountEmail(activity.accountToDeleteId).toLowerCase();
    String message;
    
    // The offline account gets a stronger warning, because its tasks are not synced and so are
    // lost for good when it is deleted.
    if (Util.equalNoCase(activity.getString(R.string.offline_task_account_email), accountEmail))
    {
      message = "Are you sure you want to delete the 'Offline Tasks' account?\n\n" +
                "Note: This account is never synced with Google or backed up."+
                "\nAll the tasks in the 'Offline Tasks' account will be PERMANENTLY lost if you delete " +
                "it.\nPlease make sure all your offline tasks have been moved to another list before deleting this account.";
    }
    else
    {
      message = "Are you sure you want to delete '" + accountEmail + "'" +
                " from Google Tasks Organizer?\n\n" +
                "Note: Your Google account will not be changed, and you can add this account again to Google Tasks Organizer " +
                "at any time, but you will lose any unsynced tasks.\n\n" +
                "If you are trying to refresh your login information, please select 'Cancel' and then 'Reauthenticate'.";
    }
    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    builder.setMessage(message)
           .setIcon(R.drawable.warning)
           .setTitle("Confirm Delete")
           .setCancelable(true)
           .setPositiveButton("Delete", new DialogInterface.OnClickListener()
           {
             public void onClick(DialogInterface dialog, int id)
             {
               // The account is removed before the id is cleared, and Cancel clears the id as
               // well. Either way, a later rebuild of this dialog never sees a leftover account
               // id.
               activity.removeAccountConfirmed(activity.accountToDeleteId);
               activity.accountToDeleteId = -1;
               dialog.cancel();
             }
           })
           .setNegativeButton("Cancel", new DialogInterface.OnClickListener()
           {
             public void onClick(DialogInterface dialog, int id)
             {
               activity.accountToDeleteId = -1;
               dialog.cancel();
             }
           });
    AlertDialog alert = builder.create();
  
    return alert;
  }

  /**
   * Choose a list from a menu.
   */
  public static Dialog dialogChooseEditList(final DashboardActivity activity)
  {
    // The activity manages the cursor so it follows the activity lifecycle. The adapter maps each
    // list's name and email columns into the two text views of a row.
    Cursor listsQuery = DBQueries.getAllListsQuery();
    activity.manageCursor(listsQuery);
    SimpleCursorAdapter items = new SimpleCursorAdapter(activity,
        R.layout.dialog_list_account, listsQuery, new String[]{"name", "email"},
        new int[]{R.id.ListNameText, R.id.ListEmailText});
    DialogInterface.OnClickListener listListener = new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface dialog, int which)
      {
        // The click reports only a row position, so the list id is looked up by that position in a
        // fresh query of all lists. That query must return rows in the same order as the cursor
        // behind the adapter, or the wrong list would open.
        activity.displayListId = DBLocalUtils.getListIdByPosition(DBQueries.getAllListsQuery(), which);
        activity.saveDisplayList();
        activity.listMode = 2; 
        // After the chosen list is saved, the selection is cleared and the task list is rebuilt
        // and scrolled to the top, so no task from the previous view stays selected.
        activity.setSelectedTask(-1L);
        activity.updateListButton();
        activity.showListModeStatusBar();
        activity.createTaskList();
        activity.scrollToTop();
      }
    };
    AlertDialog.Builder builder;

    builder = new AlertDialog.Builder(activity);
    builder.setTitle("Edit Lists")
           .setCancelable(true)
           .setPositiveButton("New\nList", new DialogInterface.OnClickListener()
           {
             public void onClick(DialogInterface dialog, int id)
             {
               // The next dialog is opened before this one is cancelled. Cancelling runs the
               // dismiss listener, which removes this dialog's id.
               activity.showDialog(NEW_LIST_NAME);
               dialog.cancel();
             }
           })
           .setNeutralButton("Clear All Completed", new DialogInterface.OnClickListener()
           {
              public void onClick(DialogInterface dialog, int id)
              { 
                activity.showDialog(CONFIRM_CLEAR_ALL_COMPLETED);
                dialog.cancel();
              }
           })
           .setNegativeButton("Cancel\n", new DialogInterface.OnClickListener()
           {
             public void onClick(DialogInterface dialog, int id)
             { 
               dialog.cancel();
             }
           })
           .setAdapter(items, listListener);
           
    AlertDialog pickListDialog = builder.create();
    
    return pickListDialog;
  }
  
  /**
   * Create a new list.
   */
  public static Dialog dialogNewListName(final DashboardActivity activity)
  {
    // Stacks a name field, an account label and an account spinner. The label is invisible but
    // still takes up its space in the layout.
    final EditText listNameView = new EditText(activity);
    final TextView accountLabel = new TextView(activity);
    final Spinner accountSpinner = new Spinner(activity);
    AlertDialog.Builder builder;

    LinearLayout layout= new LinearLayout(activity);
    layout.setOrientation(LinearLayout.VERTICAL);
    layout.addView(listNameView);
    accountLabel.setText("Account:");
    accountLabel.setVisibility(View.INVISIBLE);
    layout.addView(accountLabel);
    layout.addView(accountSpinner);
    Cursor accounts = DBQueries.getAccountsQuery();
    activity.manageCursor(accounts);
    
    SimpleCursorAdapter spinnerItems = new SimpleCursorAdapter(activity, android.R.layout.simple_spinner_item,
        accounts, new String[]{"email"},
        new int[]{android.R.id.text1});

    spinnerItems.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    accountSpinner.setAdapter(spinnerItems);
    
    // Set the selection in the account spinner to the default account.
    long defaultAccount = DBLocalUtils.getListAccountId(UserPrefs.getQuickAddListId());
    // The default account is the one that owns the quick-add list preference. The spinner is
    // placed on it by finding that account's row in a fresh accounts query.
    accountSpinner.setSelection(DBLocalUtils.getAccountPosition(DBQueries.getAccountsQuery(), defaultAccount));
    
    // Pressing Done on the keyboard runs the same creation steps as the Create List button, so the
    // two paths must be kept in step when either one changes.
    listNameView.setOnEditorActionListener(new TextView.OnEditorActionListener()
    {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
      {
        String name = ((EditText)v).getText().toString();

        // An empty name creates nothing, and because this path never dismisses the dialog, the
        // dialog stays open. Returning true consumes the editor action in both cases.
        if (!Util.empty(name))
        {
          long accountId = DBLocalUtils.getAccountIdByPosition(DBQueries.getAccountsQuery(), accountSpinner.getSelectedItemPosition());
          // Creating a list in the offline account turns on the preference that shows offline
          // lists, so the new list is visible right away.
          if (Util.equalNoCase(activity.getString(R.string.offline_task_account_email), DBLocalUtils.getAccountEmail(accountId)))
          {
            UserPrefs.setShowOfflineLists(true);
          }
          // The new list becomes the displayed list and the screen is refreshed. The new-task
          // dialog then opens so the first task can go straight into the list, a send-only sync
          // pushes the list out, and content observers are notified.
          activity.displayListId = DBLocalUtils.addList(name, accountId);
          activity.onListChanged();
          activity.showDialog(MainDialogHelper.NEW_TASK);
          ServerSync.syncAccount(accountId, ServerSync.SyncType.SEND_ONLY, activity, activity, activity.syncStatusHandler);
          TaskProvider.notifyChange(activity);
          // This path is not a dialog button, so the dialog is not dismissed automatically; it is
          // removed by its id here instead.
          activity.removeDialog(NEW_LIST_NAME);
        }
        return true;
      }
    });
    // The key listener capitalizes each word of the list name as it is typed.
    listNameView.setKeyListener(new TextKeyListener(TextKeyListener.Capitalize.WORDS, false));
    listNameView.setImeOptions(EditorInfo.IME_ACTION_DONE);
    builder = new AlertDialog.Builder(activity);
    builder.setTitle("New List Name")
           .setCancelable(true)
           .setPositiveButton("Create List", new DialogInterface.OnClickListener()
           {
             public void onClick(DialogInterface dialog, int id)
             {
               String name = listNameView.getText().toString();
               
               // An empty name creates nothing here, but the dialog still closes, because
               // AlertDialog buttons dismiss their dialog after the click handler returns.
               if (!Util.empty(name))
               {
                 long accountId = DBLocalUtils.getAccountIdByPosition(DBQueries.getAccountsQuery(), accountSpinner.getSelectedItemPosition());
                 
                 if (Util.equalNoCase(activity.getString(R.string.offline_task_account_email), DBLocalUtils.getAccountEmail(accountId)))
                 {
                   UserPrefs.setShowOfflineLists(true);
                 }
                 activity.displayListId = DBLocalUtils.addList(name, accountId);
                 activity.onListChanged();
                 activity.showDialog(MainDialogHelper.NEW_TASK);
                 ServerSync.syncAccount(accountId, ServerSync.SyncType.SEND_ONLY, activity, activity, activity.syncStatusHandler);
                 TaskProvider.notifyChange(activity);
                 dialog.cancel();
               }
             } 
           })
           .setNegativeButton("Cancel", new DialogInterface.OnClickListener()
           {
             public void onClick(DialogInterface dialog, int id)
             { 
               // The keyboard is hidden before the dialog is cancelled, so it does not stay on
               // screen over the dashboard.
               activity.hideKeyboard((Dialog)dialog, listNameView);
               dialog.cancel();
             }
           })
           .setView(layout);
    Dialog alert = builder.create();
    // The keyboard request is attached to the dialog right after it is created, before the
    // activity shows it.
    activity.showKeyboard(alert, listNameView);
  
    return alert;
  }
  
  /**
   * Descriptive dialog for trial mode.
   */
  public static Dialog dialogTrial(final DashboardActivity activity)
  {
    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    builder.setMessage("Thank you for using Google Tasks Organizer!\n\n" +
                       "The full version adds:\n\n" + 
                       "-Calendar-style date picker.\n" +
                       "-Enable drag and drop handle on all tasks.\n" +
                       "-Collapsible subtasks.\n" +
                       "-Push tasks to Google & Android Calendar.\n" +
                       "-Integration with Pure Calendar Widget.\n" +
                       "-Integration with Android Agenda Widget from Everybody all the Time.\n" +
                       "-Full widget customization.\n" +
                       "-Hide tasks in distant future.\n" +
                       "-Light and dark display themes.\n" +
                       "-Removes trial reminders.\n")
           .setIcon(R.drawable.icon)
           .setTitle("Trial Version")
           .setCancelable(true)
           .setPositiveButton("View Market", new DialogInterface.OnClickListener()
           {
             public void onClick(DialogInterface dialog, int id)
             { 
               // The dialog is closed first. startActivity throws when no installed app handles
               // the market scheme; that failure is only logged.
               dialog.cancel();
               try
               {
                 // Open the app's Market page.
                 Intent marketIntent = new Intent(Intent.ACTION_VIEW,
                     Uri.parse("market://details?id=com.galsanor.tasks"));
                 activity.startActivity(marketIntent);
               }
               catch (Exception e)
               {
                 // Inside this anonymous listener, getClass names the listener class, not
                 // MainDialogHelper.
                 Dbg.log(this.getClass().getName() + ".dialogTrial", e);
               }
             }
           })
           .setNegativeButton("Not Now", new DialogInterface.OnClickListener()
           {
             public void onClick(DialogInterface dialog, int id)
             { 
               dialog.cancel();
             }
           });
    AlertDialog alert = builder.create();
  
    return alert;
  }
  
  /** Create a TextView that displays a message with clickable links. */
  public static TextView linkedTextView(String message, int padding, DashboardActivity activity)
  {
    TextView view = new TextView(activity);
    // Mask value 1 is Linkify.WEB_URLS, so web addresses in the text become tappable links.
    view.setAutoLinkMask(1);
    view.setText(message);
    // Alpha 64 out of 255 gives a black background at about 25% opacity behind white 16sp text.
    view.setBackgroundColor(Color.argb(64, 0, 0, 0));
    view.setTextColor(Color.WHITE);
    view.setTextSize(16);
    // The same padding goes on all four sides; for example, the callers pass 10 pixels.
    view.setPadding(padding, padding, padding, padding);
    return view;
  }
  
  /** Wrap a view in a ScrollView. */
  public static ScrollView scrollify(View view, DashboardActivity activity)
  {
    // A ScrollView holds exactly one child, so long text can scroll inside the dialog's limited
    // height.
    ScrollView scroll = new ScrollView(activity);
    scroll.addView(view);
    return scroll;
  }
  
  /**
   * Dialog presenting update details.
   */
  public static Dialog dialogUpdateDetails(final DashboardActivity activity)
  {
    // Display the version text first.
    String message = activity.getString(R.string.app_name) + " " + Util.getVersionName(activity) + "\n\n";
    
    // Now the message with update details.
    message += "-Fixed bug with deleting notes completely from GTO.\n\n";
    
    message += "\n" +
               "\n" +
               "More details at www.vendor.example" + "\n";
    
    // Create and show the dialog.
    AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity);
    // The message passes through linkedTextView so the web address is tappable, and through
    // scrollify so a long change list can still be read on a small screen.
    alertBuilder.setView(scrollify(linkedTextView(message, 10, activity), activity))
                .setIcon(R.drawable.icon)
                .setTitle("Update Details")
                .setCancelable(true)
                .setPositiveButton("OK", new DialogInterface.OnClickListener()
                {
                  public void onClick(DialogInterface dialog, int id)
                  { 
                    dialog.cancel();
                  }
                })
                .setNegativeButton("Turn Off Update Details", new DialogInterface.OnClickListener()
                {
                  public void onClick(DialogInterface dialog, int id)
                  { 
                    // Records in UserPrefs that update details should no longer be shown.
                    UserPrefs.turnOffUpdateDetails();
                    dialog.cancel();
                  }
                });
  
    AlertDialog alert = alertBuilder.create();
  
    return alert;
  }
  
  /**
   * Dialog with application name, version, copyright and other legal information.
   */
  public static Dialog dialogAbout(final DashboardActivity activity)
  {
    String message = activity.getString(R.string.app_name) + "\n";
    message += "Version " + Util.getVersionName(activity) + " Build " + Util.getVersionCode(activity) + "\n";
    message +=  "Copyright 2011 Example Apps\n";
    message +=  "www.vendor.example\n\n";
    message += "Icon and graphics by Alex Sample\n";
    message += "http://artist.example/home.html\n\n";
    message += "Privacy Policy available at http://www.vendor.example/p/privacy-policy.html";
    
    AlertDialog.Builder builder;
  
    builder = new AlertDialog.Builder(activity);
    // The same link-and-scroll wrapping as the update details dialog is used here. The two buttons
    // chain to the UPDATE_DETAILS and EULA dialogs.
    builder
        .setView(scrollify(linkedTextView(message, 10, activity), activity))
        .setIcon(R.drawable.icon)
        .setTitle("About")
        .setCancelable(true)
        .setPositiveButton("Update Details", new DialogInterface.OnClickListener()
        {
          public void onClick(DialogInterface dialog, int id)
          { 
            // The next dialog is shown before this one is cancelled, so the user sees the new
            // dialog in place of the About dialog.
            activity.showDialog(UPDATE_DETAILS); 
            dialog.cancel();
          }
        })
        .setNegativeButton("View EULA", new DialogInterface.OnClickListener()
        {
          public void onClick(DialogInterface dialog, int id)
          { 
            activity.showDialog(EULA); 
            dialog.cancel();
          }
        });
    AlertDialog alert = builder.create();
  
    return alert;
  }
  
  /**
   * Dialog showing the end-user license agreement.
   */
  public static Dialog dialogEula(final DashboardActivity activity)
  {
    AlertDialog.Builder builder;
    // When the asset cannot be read, readEula returns empty text, and the dialog then opens with
    // an empty body.
    CharSequence eulaText = readEula(activity);

    builder = new AlertDialog.Builder(activity);
    builder.setMessage(eulaText)
           .setIcon(R.drawable.icon)
           .setTitle("EULA")
           .setCancelable(true)
           .setPositiveButton("OK", new DialogInterface.OnClickListener()
           {
             public void onClick(DialogInterface dialog, int id)
             {
               dialog.cancel();
             }
           });
    AlertDialog alert = builder.create();

    return alert;
  }

  /**
   * Read the EULA file in assets directory.
   */
  public static CharSequence readEula(DashboardActivity activity)
  {
    // The reader starts as null so the finally block can tell whether opening the asset succeeded.
    BufferedReader in = null;
    try
    {
      in = new BufferedReader(new InputStreamReader(activity.getAssets().open("EULA")));
      String line;
      StringBuilder buffer = new StringBuilder();
      while ((line = in.readLine()) != null) buffer.append(line).append('\n');

      // The StringBuilder itself is returned as the CharSequence. The finally block still closes
      // the reader before control returns to the caller.
      return buffer;
    }
    catch (IOException e)
    {
      Dbg.log(activity.getClass().getName() + ".readEula", e);
      // On a read failure, the error is logged and an empty string is returned.
      return "";
    }
    finally
    {
      closeStream(in);
    }
  }

  /** Close a Closeable, suppressing the exception on failure. */
  public static void closeStream(Closeable stream)
  {
    // The stream is null when opening it failed, and then there is nothing to close.
    if (stream != null)
    {
      try
      {
        stream.close();
      }
      catch (IOException e)
      {
        // Ignore.
      }
    }
  }  
  
  /**
   * Confirmation dialog for deleting a task.
   */
  public static Dialog dialogConfirmTaskDelete(final DashboardActivity activity)
  {
    // taskToDelete is read when the dialog is built, so the caller must set it before calling
    // showDialog.
    final String message = "Are you sure you want to delete '" + DBLocalUtils.getTaskName(activity.taskToDelete) + "'?";

    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    builder.setMessage(message)
           .setIcon(R.drawable.warning)
           .setTitle("Confirm Delete")
           .setCancelable(true)
           .setPositiveButton("Yes", new DialogInterface.OnClickListener()
           {
             public void onClick(DialogInterface dialog, int id)
             {
               // Yes does not call cancel. AlertDialog dismisses the dialog after any button
               // handler, which also runs the dismiss listener that removes this dialog's id.
               activity.removeTaskConfirmed();
             }
           })
           .setNeutralButton("No", new DialogInterface.OnClickListener()
           {
             public void onClick(DialogInterface dialog, int id)
             {
               dialog.cancel();
             }
           })
           .setNegativeButton("Yes & Don't Ask Again", new DialogInterface.OnClickListener()
           {
             public void onClick(DialogInterface dialog, int id)
             {
               // Deletes the task and stores the preference, so later deletions skip this
               // confirmation.
               activity.removeTaskConfirmed();
               UserPrefs.setConfirmTaskDelete(false);
               dialog.cancel();
             }
           });
    AlertDialog alert = builder.create();
  
    return alert;
  }

  /**
   * Initial dialog listing the imported accounts.
   */
  public static Dialog dialogIntroduction(final DashboardActivity activity)
  {
    String message = "Welcome to Google Tasks Organizer!\n";
    String accounts = "";
    
    // Compile the list of accounts.
    Account googleAccounts[] = new GoogleAccountManager(activity).getAccounts();
    
    for (int i = 0; i < googleAccounts.length; i++)
    {
      accounts += "- " + googleAccounts[i].name + "\n";
    }
    
    // accounts stays empty when the device has no Google accounts, and the message then says none
    // were imported.
    if (Util.empty(accounts))
    {
      message += "\nNo accounts were imported.\n";
    }
    else
    {
      message += "\nThe following accounts were imported automatically:\n" + accounts +
        "\nIf your first sync does not start immediately, please select 'Sync All' from the menu.\n";
    }
    message += "\nTo add or remove accounts, select 'Edit Accounts' in the options menu, or click the button below.";
    
    // Create and show the dialog.
    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    builder.setMessage(message)
           .setIcon(R.drawable.icon)
           .setTitle("Welcome")
           .setCancelable(true)
           .setPositiveButton("OK", new DialogInterface.OnClickListener()
           {
             public void onClick(DialogInterface dialog, int id)
             {
               // Both buttons start a full manual sync with account id -1 instead of a single
               // account id. Edit Accounts also opens the account chooser.
               ServerSync.syncAccount(-1, ServerSync.SyncType.FULL_MANUAL, activity, activity, activity.syncStatusHandler);
               dialog.cancel();
             }
           })
           .setNegativeButton("Edit Accounts", new DialogInterface.OnClickListener()
           {
             public void onClick(DialogInterface dialog, int id)
             { 
               ServerSync.syncAccount(-1, ServerSync.SyncType.FULL_MANUAL, activity, activity, activity.syncStatusHandler);
               activity.showDialog(CHOOSE_ACCOUNT);
               dialog.cancel();
             }
           });
    AlertDialog alert = builder.create();
  
    return alert;
  }

  
  // ----------------------------------------------------------------------
  // Create new task and edit widget dialogs.
  // ----------------------------------------------------------------------
  
  
  /** Due date variable used by task dialogs. Julian date or 0 if not set. */
  private static int newTaskDateJulian = 0;
  
  /** Notes variable used by task dialogs. Contains notes, or null or empty if not set. */
  private static String newTaskNotes = null;
  
  /** Variable holding the frequency with which to repeat a task. -1 if no
   *  repeat. 5301 for monthly, 5302 for yearly.
   */
  private static int newTaskRepeatDays = -1;
  /**
   * Mirrors the repeat dialog's "repeat from complete date" checkbox. The checkbox listener writes
   * it immediately, so a change survives even when the repeat dialog is closed with No Repeat or
   * dismissed.
   */
  private static boolean newTaskRepeatFromComplete = false;
  
  /** Hour and minute values for task reminders. -1 if not set. */
  private static int newTaskReminderHour = -1;
  /**
   * The reminder counts as set only when both hour and minute are above -1; every check in this
   * class tests both values.
   */
  private static int newTaskReminderMinute = -1;
  
  /** When the new task widgets are needed by dialogs that are not
   *  the new task dialog, these variables abstract away the widgets.
   *  Call the refresh functions in this class to update the buttons
   *  after changing any of the variables above.
   */
  private static Button newTaskDateButton = null;
  /**
   * refreshRepeatWidget, refreshReminderWidget and createTask use these buttons without a null
   * check, while the due-date paths do check newTaskDateButton. So the new-task dialog must have
   * been built before those methods run.
   */
  private static Button newTaskRepeatButton = null;
  private static Button newTaskReminderButton = null;
   
  /**
   * Dialog that asks for the name and (optionally) list of a new task. The
   * task is created when this dialog is closed.
   */
  public static Dialog dialogNewTask(final DashboardActivity activity)
  {
    // This is a plain Dialog with a custom layout, not an AlertDialog. Its buttons do not dismiss
    // it on their own, so each handler below removes the dialog by id itself.
    LayoutInflater layoutInflater = activity.getLayoutInflater();
    View layout = layoutInflater.inflate(R.layout.new_task_dialog, null);
    final Dialog dialog = new Dialog(activity);
    final EditText nameView = (EditText)layout.findViewById(R.id.NewTaskName);
    final CheckBox topView = (CheckBox)layout.findViewById(R.id.NewTaskTop);
    final Spinner listView = (Spinner)layout.findViewById(R.id.NewTaskList);
    final Button dateView = (Button)layout.findViewById(R.id.NewTaskDate);
    final Button repeatView = (Button)layout.findViewById(R.id.NewTaskRepeat);
    final Button reminderView = (Button)layout.findViewById(R.id.NewTaskReminder);
    final Button notesView = (Button)layout.findViewById(R.id.NewTaskNotes);
    
    if (newTaskParent < 0)
    {
      nameView.setHint("Task Name");
    }
    else
    {
      nameView.setHint("Subtask Name");
    }
    topView.setChecked(UserPrefs.getNewTaskTop());
    
    // These static variables allow access to the new task widgets from outside
    // the new task dialog.
    newTaskDateButton = dateView;
    newTaskRepeatButton = repeatView;
    newTaskReminderButton = reminderView;
    
    // Clicks on the four option buttons go to the activity's own click handler.
    dateView.setOnClickListener(activity);
    notesView.setOnClickListener(activity);
    repeatView.setOnClickListener(activity);
    reminderView.setOnClickListener(activity);
    
    // Set the default value of the list spinner.
    long defaultListId = UserPrefs.getQuickAddListId();
    // The default list is chosen in order: the parent task's list for a subtask, then the
    // displayed list, then the selected task's list, then the last expanded list in list mode 3 if
    // it is still expanded, and otherwise the quick-add list. For example, with no parent and
    // displayListId 5, list 5 is chosen.
    if (newTaskParent >= 0)
    {
      defaultListId = DBLocalUtils.getTaskListId(newTaskParent);
    }
    else if (activity.displayListId >= 0)
    {
      defaultListId = activity.displayListId;
    }
    else if (activity.selectedTaskId >= 0)
    {
      defaultListId = DBLocalUtils.getTaskListId(activity.selectedTaskId);
    }
    else if (activity.listMode == 3)
    {
      if (activity.getLastExpandedListId() >= 0 && DBLocalUtils.getListExpanded(activity.getLastExpandedListId()))
      {
        defaultListId = activity.getLastExpandedListId();
      }
    }
    // The adapter shows a name_email or name column depending on the preference. Its row ids are
    // the list ids, which getSelectedItemId reports later.
    Cursor listsQuery = DBQueries.getAllListsQuery();
    activity.manageCursor(listsQuery);
    SimpleCursorAdapter items = new SimpleCursorAdapter(activity, android.R.layout.simple_spinner_item,
        listsQuery, new String[]{UserPrefs.getShowAccountName() ? "name_email" : "name"},
        new int[]{android.R.id.text1});

    items.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    listView.setAdapter(items);
    // The default list id is turned into a spinner position by searching a fresh query of all
    // lists in the same order.
    listView.setSelection(DBQueries.findPositionOfId(DBQueries.getAllListsQuery(), defaultListId));
    
    // Allow the user to change the list only if the task is not a subtask.
    if (newTaskParent < 0)
    {
      listView.setEnabled(true);
    }
    else
    {
      listView.setEnabled(false);
    }
    
    layout.findViewById(R.id.NewTaskCreate).setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        // createTask runs while newTaskParent still holds the parent, and the parent is reset
        // afterwards. Both ids are removed because this builder serves both NEW_TASK and
        // NEW_SUBTASK, and only one of them is showing.
        createTask(nameView.getText().toString(), listView.getSelectedItemId(),
            topView.isChecked(), activity);
        newTaskParent = -1;
        activity.hideKeyboard(dialog, nameView);
        activity.removeDialog(MainDialogHelper.NEW_TASK);
        activity.removeDialog(MainDialogHelper.NEW_SUBTASK);
      }
    });
    layout.findViewById(R.id.NewTaskCreateAnother).setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        // Create Another keeps the dialog open and leaves newTaskParent as it is, so further
        // entries stay subtasks of the same parent. The list, top checkbox and keyboard also stay
        // as they are.
        createTask(nameView.getText().toString(), listView.getSelectedItemId(),
            topView.isChecked(), activity);
        try
        {
          // The toast reads the name before the field is cleared below. Any failure while showing
          // the toast is ignored, so the next entry can still start.
          String toast = "'" + nameView.getText().toString() + "' was created.";
          Toast.makeText(activity, toast, Toast.LENGTH_SHORT).show();
        }
        catch (Exception e)
        {
          // Ignore toast failures.
        }
        newTaskDateJulian = 0;
        newTaskNotes = "";
        // Clearing the name readies the field for the next task; createTask has already reset the
        // other pending values and button labels.
        nameView.setText("");
      }
    });
    layout.findViewById(R.id.NewTaskCancel).setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        // Cancel discards every pending setting, so a later new-task dialog starts blank rather
        // than inheriting this entry's date, notes, repeat or reminder.
        activity.hideKeyboard(dialog, nameView);
        newTaskParent = -1;
        newTaskDateJulian = 0;
        newTaskNotes = "";
        newTaskRepeatDays = -1;
        newTaskRepeatFromComplete = false;
        newTaskReminderHour = -1;
        newTaskReminderMinute = -1;
        activity.removeDialog(MainDialogHelper.NEW_TASK);
        activity.removeDialog(MainDialogHelper.NEW_SUBTASK);
      }
    });
    dialog.setCancelable(true);
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    dialog.setContentView(layout);
    activity.showKeyboard(dialog, nameView);
  
    return dialog;
  }

  /**
   * Writes the pending task and its options to the database, schedules its reminder if one is set,
   * and then resets the shared new-task state and the button labels.
   */
  public static void createTask(String name, long listId, boolean addTop, DashboardActivity activity)
  {
    final long newTaskId;
    
    // A top-level task goes into the list chosen in the spinner. A subtask goes into its parent's
    // list whatever listId says.
    if (newTaskParent < 0)
    {
      newTaskId = DBLocalUtils.addTask(name, listId, newTaskParent, addTop);
    }
    else
    {
      newTaskId = DBLocalUtils.addTask(name, DBLocalUtils.getTaskListId(newTaskParent), newTaskParent, addTop);
    }
    // The due date is written only when one was picked. Notes are always written, as an empty
    // string when none were entered.
    if (newTaskDateJulian > 0) DBLocalUtils.setTaskDueDate(newTaskId, newTaskDateJulian);
    if (!Util.empty(newTaskNotes)) DBLocalUtils.setNotes(newTaskId, newTaskNotes);
    else DBLocalUtils.setNotes(newTaskId, "");
    // Repeat and reminder are always written, including the -1 "not set" values, so the new row
    // carries explicit defaults.
    DBLocalUtils.setTaskRepeat(newTaskId, newTaskRepeatDays, newTaskRepeatFromComplete);
    DBLocalUtils.setTaskReminder(newTaskId, newTaskReminderHour, newTaskReminderMinute);
    // The alarm starts from the current moment, takes the due date's day if one is set, and then
    // uses the chosen hour and minute. For example, with no due date and a reminder at 9:30, the
    // alarm is today at 9:30 local time; that time may already have passed.
    if ((newTaskReminderHour > -1) && (newTaskReminderMinute > -1))
    {
      Time alarmTime = new Time();
      alarmTime.setToNow();
      if (newTaskDateJulian > 0) alarmTime.setJulianDay(newTaskDateJulian);
      alarmTime.hour = newTaskReminderHour;
      alarmTime.minute = newTaskReminderMinute;
      // normalize recomputes the Time's fields after they were set directly, before they are
      // converted to epoch milliseconds for the scheduler.
      alarmTime.normalize(false);
      ReminderManager.scheduleReminder(activity, alarmTime.toMillis(false), newTaskId);
    }
    // The activity is told the task id so its list can show the new task.
    activity.onTaskChanged(newTaskId);
    
    // Clear the new task variables and reset the buttons.
    newTaskDateJulian = 0;
    newTaskNotes = "";
    newTaskRepeatDays = -1;
    newTaskRepeatFromComplete = false;
    newTaskReminderHour = -1;
    newTaskReminderMinute = -1;
    newTaskDateButton.setText("Due Date");
    newTaskRepeatButton.setText("Repeat");
    newTaskReminderButton.setText("Reminder");
  }
  
  /**
   * Dialog for picking a due date during new task or edit task.
   */
  public static Dialog dialogNewTaskDueDate(final DashboardActivity activity)
  {
    Dialog dialog;
    Time focus = new Time();
    focus.setToNow();
    // The picker opens on the pending due date if there is one, and on today otherwise.
    if (newTaskDateJulian > 0) focus.setJulianDay(newTaskDateJulian);
  
    if (UserPrefs.getCalendarPicker())
    {
      // The calendar-style picker is used when the preference is on. Both picker kinds get a fresh
      // MainDialogHelper as their callback, and that callback writes the shared static due date.
      dialog = new CalendarDialog(activity, new MainDialogHelper(), focus.year, focus.month, focus.monthDay);
    }
    else
    {
      // Default Android date picker.
      DatePickerDialog datePicker = new DatePickerDialog(activity,
          new MainDialogHelper(), focus.year, focus.month, focus.monthDay);
  
      dialog = datePicker;
      datePicker.setCancelable(true);
      datePicker.setButton(DatePickerDialog.BUTTON_NEUTRAL, "Tomorrow", new DialogInterface.OnClickListener()
      {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
          // Julian days are consecutive integers, so adding 1 gives tomorrow even across a month
          // end; for example, if today is day N, the due date becomes N+1.
          newTaskDateJulian = Util.todayJulian();
          newTaskDateJulian++;
          // The due date button can be null when this picker is shown without a new-task dialog
          // ever having been built, so it is only relabelled when present.
          if (newTaskDateButton != null)
            newTaskDateButton.setText(Util.formatDate(newTaskDateJulian, false, true, false));
        }
      });
      datePicker.setButton(DatePickerDialog.BUTTON_NEGATIVE, "1 Week", new DialogInterface.OnClickListener()
      {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
          // Adding 7 to today's Julian day gives the same weekday next week, whatever the month
          // lengths.
          newTaskDateJulian = Util.todayJulian();
          newTaskDateJulian += 7;
          if (newTaskDateButton != null)
            newTaskDateButton.setText(Util.formatDate(newTaskDateJulian, false, true, false));
        }
      });
      // A custom title view replaces the picker's default title, which would show the date being
      // picked.
      TextView title = new TextView(activity);
      title.setText("Due Date");
      title.setTextSize(22);
      title.setTextColor(Color.WHITE);
      title.setGravity(Gravity.CENTER);
      datePicker.setCustomTitle(title);
    }
    return dialog;
  }
  
  /**
   * This assigns values to the due date values when the user selects a date
   * in the picker.
   */
  @Override
  public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
  {
    Time targDate = new Time();
    // Time.set with a day, month and year sets midnight of that local date. normalize then fills
    // in the derived fields that toMillis needs.
    targDate.set(dayOfMonth, monthOfYear, year);
    targDate.normalize(false);
    // getJulianDay takes the zone offset in seconds, while TimeZone.getOffset returns milliseconds
    // at that instant, hence the division by 1000; for example, +3600000 ms becomes 3600 s, so
    // local midnight maps to the local date.
    newTaskDateJulian = Time.getJulianDay(targDate.toMillis(false), TimeZone.getDefault().getOffset(targDate.toMillis(false)) / 1000);
    
    // Update the due date widgets based on the task variables.
    if (newTaskDateButton != null)
    {
      if (newTaskDateJulian > 0)
      {
        Time target = new Time();
        target.setJulianDay(newTaskDateJulian);
        String dateString = Util.formatDate(target, false, true, false);
        newTaskDateButton.setText(dateString);
      }
      else
      {
        newTaskDateButton.setText("Due Date");
      }
    }
  }
  
  /**
   * Alternative method for calendar dialog. 
   */
  @Override
  public void onDateChosen(CalendarDialog dialog, int year, int monthOfYear,  int dayOfMonth)
  {
    // Does the same conversion as onDateSet for the calendar-style picker, so the two callbacks
    // must stay identical for both pickers to store the same Julian day.
    Time targDate = new Time();
    targDate.set(dayOfMonth, monthOfYear, year);
    targDate.normalize(false);
    newTaskDateJulian = Time.getJulianDay(targDate.toMillis(false), TimeZone.getDefault().getOffset(targDate.toMillis(false)) / 1000);
    
    // Update the due date widgets based on the task variables.
    if (newTaskDateButton != null)
    {
      if (newTaskDateJulian > 0)
      {
        Time target = new Time();
        target.setJulianDay(newTaskDateJulian);
        String dateString = Util.formatDate(target, false, true, false);
        newTaskDateButton.setText(dateString);
      }
      else
      {
        newTaskDateButton.setText("Due Date");
      }
    }
  }

  /**
   * Edits the pending notes for the task being created. Only OK stores the text; Cancel leaves the
   * earlier notes in place.
   */
  public static Dialog dialogNewTaskNotes(final DashboardActivity activity)
  {
    final EditText notesView = new EditText(activity);
    AlertDialog.Builder builder;
    
    // Starts from the pending notes, so reopening the dialog shows text entered before. When
    // newTaskNotes is null, the field starts empty.
    notesView.setText(newTaskNotes);
    notesView.setHint("Notes");
    notesView.setMinLines(5);
    notesView.setGravity(Gravity.TOP | Gravity.LEFT);
    notesView.setKeyListener(new TextKeyListener(TextKeyListener.Capitalize.SENTENCES, false));
    builder = new AlertDialog.Builder(activity);
    builder.setView(notesView)
           .setTitle("Notes")
           .setCancelable(true)
           .setPositiveButton("OK", new DialogInterface.OnClickListener()
           {
             public void onClick(DialogInterface dialog, int id)
             { 
               newTaskNotes = notesView.getText().toString();
               dialog.cancel();
             }
           })
           .setNegativeButton("Cancel", new DialogInterface.OnClickListener()
           {
             public void onClick(DialogInterface dialog, int id)
             { 
               
               dialog.cancel();
             }
           });
      
    AlertDialog alert = builder.create();
    activity.showKeyboard(alert, notesView);
    
    return alert;
  }

  
  /**
   * Repeat frequency picker. Used for new task and edit task.
   */
  public static Dialog dialogNewTaskRepeat(final DashboardActivity activity)
  {
    AlertDialog.Builder builder;
    LayoutInflater layoutInflater = activity.getLayoutInflater();
    View layout = layoutInflater.inflate(R.layout.repeat_dialog, null);
    final EditText repeatText = (EditText)layout.findViewById(R.id.RepeatDays);
    final CheckBox repeatFromComplete = (CheckBox)layout.findViewById(R.id.RepeatFromCompleteDate);
    
    // Set the initial values.
    repeatText.setText(newTaskRepeatDays > 0 ? Integer.toString(newTaskRepeatDays) : "");
    if (newTaskRepeatDays == 5301) repeatText.setText("Monthly");
    else if (newTaskRepeatDays == 5302) repeatText.setText("Yearly");
    repeatFromComplete.setChecked(newTaskRepeatFromComplete);
    
    // Setup the buttons.
    layout.findViewById(R.id.RepeatDaily).setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        repeatText.setText("1");
      }
    });
    layout.findViewById(R.id.RepeatWeekly).setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        repeatText.setText("7");
      }
    });
    layout.findViewById(R.id.RepeatMonthly).setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        repeatText.setText("Monthly");
      }
    });
    layout.findViewById(R.id.RepeatYearly).setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        repeatText.setText("Yearly");
      }
    });
    repeatFromComplete.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener()
    {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
      {
        // Unlike the day count, this value is stored as soon as the box is toggled, whichever
        // button later closes the dialog.
        newTaskRepeatFromComplete = isChecked;
      }
    });
    
    builder = new AlertDialog.Builder(activity);
    builder.setTitle("Repeat Frequency")
           .setView(layout)
           .setPositiveButton("OK", new DialogInterface.OnClickListener()
           {
             public void onClick(DialogInterface dialog, int which)
             {
               String repeatString = repeatText.getText().toString();
               
               // Parsing order: empty text means -1. Text that is part of "Monthly" or contains it
               // means 5301, checked before Yearly, so "ly" gives 5301. Then the same test for
               // "Yearly" gives 5302. Anything else is parsed as an integer, so "14" gives 14 and
               // "abc" falls back to -1.
               if (Util.empty(repeatString))
               {
                 repeatString = "-1";
               }
               else if ("Monthly".contains(repeatString) || repeatString.contains("Monthly"))
               {
                 repeatString = "5301";
               }
               else if ("Yearly".contains(repeatString) || repeatString.contains("Yearly"))
               {
                 repeatString = "5302";
               }
               int days = -1;
               try
               {
                 days = Integer.valueOf(repeatString);
               }
               catch (Exception e)
               {
                 // Invalid repeat frequency value.
               }
               // A repeat needs a due date, so when none is pending it is set to today first. A
               // value of 0 is stored as is, and the days > 0 checks elsewhere treat it as no
               // repeat.
               if (days > 0) assertDueDateSet();
               newTaskRepeatDays = days;
               refreshRepeatWidget();
             } 
           })
           .setNegativeButton("No Repeat", new DialogInterface.OnClickListener()
           {
             public void onClick(DialogInterface dialog, int which)
             {
               newTaskRepeatDays = -1;
               // No Repeat stores -1 and relabels the button. It does not touch the from-complete
               // flag, which the checkbox already updated.
               refreshRepeatWidget();
             } 
           })
           .setCancelable(true);
    AlertDialog dialog = builder.create();
    return dialog;
  }

  /**
   * Verify that the due date is set for a task. Used by a couple of the new task widgets.
   */
  public static void assertDueDateSet()
  {
    // Goes through onDateSet on a throwaway instance, so the due date button label is updated
    // along with the field. For example, with no pending date, today's date is stored and shown.
    if (newTaskDateJulian <= 0)
    {
      Time targetDate = new Time();
      targetDate.setToNow();
      targetDate.normalize(false);
      new MainDialogHelper().onDateSet(null, targetDate.year, targetDate.month, targetDate.monthDay);
    }
  }

  /**
   * Labels the repeat button from the pending value: 1 gives "1 day", 3 gives "3 days", 5301 gives
   * "Monthly", and -1 or 0 gives "Repeat".
   */
  public static void refreshRepeatWidget()
  {
    // Repeat button refresh.
    if (newTaskRepeatDays > 0)
    {
      if (newTaskRepeatDays == 5301)
      {
        newTaskRepeatButton.setText("Monthly");
      }
      else if (newTaskRepeatDays == 5302)
      {
        newTaskRepeatButton.setText("Yearly");
      }
      else
      {
        newTaskRepeatButton.setText(newTaskRepeatDays + " day" + (newTaskRepeatDays == 1 ? "" : "s"));
      }
    }
    else
    {
      newTaskRepeatButton.setText("Repeat");
    }
  }

  public static Dialog dialogNewTaskReminder(final DashboardActivity activity)
  {
    Time reminderDate = new Time();
    reminderDate.setToNow();
    if (newTaskDateJulian > 0) reminderDate.setJulianDay(newTaskDateJulian);
    reminderDate.normalize(false);
    
    // Calculate the hour. If a reminder time is set, use that. Otherwise, set the
    // reminder to the next hour.
    Time selectedTime = new Time();
    // The picker opens on the pending reminder time, or else on the next whole hour. For example,
    // at 14:35 it opens on 15:00; at 23:10 the hour becomes 24, and normalize rolls it to 00:00.
    selectedTime.setToNow();
    if ((newTaskReminderHour > -1) && (newTaskReminderMinute > -1))
    {
      selectedTime.hour = newTaskReminderHour;
      selectedTime.minute = newTaskReminderMinute;
      selectedTime.second = 0;
    }
    else
    {
      selectedTime.hour++;
      selectedTime.minute = 0;
      selectedTime.second = 0;      
    }
    selectedTime.normalize(false);
    
    // Create a TimePickerDialog and return it.
    Dialog dialog;
    TimePickerDialog timeDialog;
    // The time picker uses 24-hour or 12-hour display according to the preference. Its callback is
    // a fresh instance whose onTimeSet writes the shared fields.
    dialog = timeDialog = new TimePickerDialog(activity,
          new MainDialogHelper(), selectedTime.hour, selectedTime.minute, UserPrefs.is24HourFormat());
    timeDialog.setButton(TimePickerDialog.BUTTON_NEGATIVE, "Remove Reminder",
        new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int which)
      {
        // The activity is passed along, but removeReminder changes only the pending fields and the
        // button label.
        removeReminder(activity);
      }
    });
    timeDialog.setCancelable(true);
    
    return dialog;
  }
  
  public static void removeReminder(final DashboardActivity activity)
  {
    // Only the pending values are cleared. No alarm exists yet for a task that has not been
    // created.
    newTaskReminderHour = -1;
    newTaskReminderMinute = -1;
    refreshReminderWidget();
  }

  public static void refreshReminderWidget()
  {
    if ((newTaskReminderHour > -1) && (newTaskReminderMinute > -1))
    {
      // The label is shown only when both values are set; otherwise the button reverts to
      // "Reminder".
      String timeString = Util.formatTime(newTaskReminderHour, newTaskReminderMinute, true);
      newTaskReminderButton.setText(timeString);
    }
    else
    {
      newTaskReminderButton.setText("Reminder");
    }
  }
  
  @Override
  public void onTimeSet(TimePicker view, int hourOfDay, int minute)
  {
    newTaskReminderHour = hourOfDay;
    newTaskReminderMinute = minute;
    refreshReminderWidget();
    // A reminder needs a day to fire on, so a missing due date is set to today.
    if ((newTaskReminderHour > -1) && (newTaskReminderMinute > -1)) assertDueDateSet();
  }

  /**
   * Confirmation dialog for deleting all completed tasks.
   */
  public static Dialog dialogConfirmClearCompleted(final DashboardActivity activity)
  {
    final String message = "Are you sure you want to delete all the completed tasks in every list?";

    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    builder.setMessage(message)
           .setIcon(R.drawable.warning)
           .setTitle("Confirm Delete")
           .setCancelable(true)
           .setPositiveButton("Delete", new DialogInterface.OnClickListener()
           {
             public void onClick(DialogInterface dialog, int id)
             {
               // Delete does not call cancel because AlertDialog dismisses the dialog after the
               // handler returns.
               clearAllCompletedTasksConfirmed(activity);
             }
           })
           .setNegativeButton("Cancel", new DialogInterface.OnClickListener()
           {
             public void onClick(DialogInterface dialog, int id)
             { 
               dialog.cancel();
             }
           });
    AlertDialog alert = builder.create();
  
    return alert;
  }

  /**
   * Carries out the user's request to delete all completed tasks.
   */
  public static void clearAllCompletedTasksConfirmed(DashboardActivity activity)
  {
    // Delete the completed tasks.
    DBLocalUtils.deleteCompletedTasks();
    activity.requeryTaskList();
    ServerSync.syncAccount(-1, ServerSync.SyncType.SEND_ONLY, activity, activity, activity.syncStatusHandler);
    TaskProvider.notifyChange(activity);
  }
  
  /**
   * Carries out the user's request to delete completed tasks in a particular list.
   */
  public static void clearListCompletedTasksConfirmed(DashboardActivity activity)
  {
    // Delete the completed tasks.
    DBLocalUtils.deleteCompletedTasks(activity.displayListId);
    activity.requeryTaskList();
    ServerSync.syncAccount(-1, ServerSync.SyncType.SEND_ONLY, activity, activity, activity.syncStatusHandler);
    TaskProvider.notifyChange(activity);
  }

  /**
   * Dialog for choosing the order in which tasks are displayed.
   */
  public static Dialog dialogChooseSortOrder(final DashboardActivity activity)
  {
    final Dialog dialog = new Dialog(activity);
    LayoutInflater layoutInflater = activity.getLayoutInflater();
    View layout = layoutInflater.inflate(R.layout.sort_order_dialog, null);
    // The no-title feature must be requested before setContentView, or the window raises an error.
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    dialog.setContentView(layout);
    dialog.setCancelable(true);
    
    final ListView sortChoices = (ListView)layout.findViewById(R.id.SortChoices);
    final CheckBox applyEveryList = (CheckBox)layout.findViewById(R.id.SortApplyAll);
    Button dialogCancel = (Button)layout.findViewById(R.id.DialogCancel);
    // Positions in this array are the stored sort order values. For example, 0 is Custom Order,
    // the value dialogRequiresCustomOrder stores, so reordering the array would change the meaning
    // of saved preferences.
    final String[] choiceArray = {"Custom Order", "Due Date Asc", "Due Date Desc",
        "Last Modified", "Completion", "Alphabetical Asc", "Alphabetical Desc",
        "Date Created Asc", "Date Created Desc"};
    ArrayAdapter<String> choices;
    
    choices = new ArrayAdapter<String>(activity, android.R.layout.select_dialog_singlechoice,
        choiceArray);
    sortChoices.setAdapter(choices);
    sortChoices.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    // The saved order is both the checked row and the scroll target, minus one. For example, order
    // 4 checks row 4 and scrolls to row 3 so one row shows above it; order 0 scrolls to row 0.
    sortChoices.setItemChecked(UserPrefs.getSortOrder(activity.displayListId), true);
    sortChoices.setSelection(Math.max(0, UserPrefs.getSortOrder(activity.displayListId) - 1));
    
    applyEveryList.setChecked(UserPrefs.getSortApplyAll());
    
    sortChoices.setOnItemClickListener(new AdapterView.OnItemClickListener()
    {
      public void onItemClick(AdapterView<?> parent, View view, int which, long id)
      {
        // With apply-all on, the chosen order is saved for every list plus the key -1, and the
        // activity is notified even when the order did not change. With it off, only the displayed
        // list is updated, and only when the choice differs.
        if (UserPrefs.getSortApplyAll())
        {
          ArrayList<Long> listIds = DBLocalUtils.getAllListIds();
          // -1 is the value displayListId holds when no single list is displayed, so the order
          // also covers that view.
          listIds.add(-1L);
          
          for (Long listId : listIds)
          {
            UserPrefs.setSortOrder(listId, which);
          }
          activity.onSortOrderSelected();
        }
        else if (which != UserPrefs.getSortOrder(activity.displayListId))
        {
          UserPrefs.setSortOrder(activity.displayListId, which);
          activity.onSortOrderSelected();
        }
        dialog.cancel();
      }
    });
    
    applyEveryList.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener()
    {
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
      {
        // The checkbox writes the preference at once, so the row click handler reads the current
        // state of the box.
        UserPrefs.setSortApplyAll(isChecked);
      }
    });
    
    dialogCancel.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        dialog.cancel();
      }
    });
       
    return dialog;
  }
  
  /**
   * Choose a list from a menu.
   */
  public static Dialog dialogChooseList(final DashboardActivity activity)
  {
    // When the displayed list is not in the query, for example displayListId -1, the first row is
    // preselected instead.
    int currentListPosition = DBQueries.findPositionOfId(DBQueries.getListSelectQuery(), activity.displayListId);
    if (currentListPosition < 0) currentListPosition = 0;
    AlertDialog alert;
    
    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    builder.setTitle("Choose List")
           .setCancelable(true)
           .setNegativeButton("Cancel", new DialogInterface.OnClickListener()
           {
              public void onClick(DialogInterface dialog, int id)
              { 
                dialog.cancel();
              }
           })
           .setSingleChoiceItems(DBQueries.getListSelectQuery(), currentListPosition, UserPrefs.getShowAccountName() ? "name_email" : "name", new DialogInterface.OnClickListener()
           {
             public void onClick(DialogInterface dialog, int which)
             {
               // The click reports only a position, so a fresh query is opened, moved to that row
               // and read for column 0 as the list id, then closed.
               Cursor listQuery = DBQueries.getListSelectQuery();
               listQuery.moveToPosition(which);
               long listId = listQuery.getLong(0);
               listQuery.close();
               // The list change only runs when a different list was picked, which avoids
               // rebuilding the same view.
               if (listId != activity.displayListId)
               {
                 activity.displayListId = listId;
                 activity.onListChanged();
               }
               dialog.cancel();
             }
           });
    alert = builder.create();
    
    return alert;
  }
  
  /**
   * Alerts the user when a selected feature requires Custom Order sort
   * ordering, and asks if the user wants to change the sort order.
   */
  public static Dialog dialogRequiresCustomOrder(final DashboardActivity activity)
  {
    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    builder.setMessage("This action requires 'Custom Order' sorting.\n\nDo you want to switch to Custom Order now?")
           .setIcon(R.drawable.warning)
           .setTitle("Needs Custom Order")
           .setCancelable(true)
           .setPositiveButton("Yes", new DialogInterface.OnClickListener()
           {
             public void onClick(DialogInterface dialog, int id)
             {
               // 0 is the position of Custom Order in the sort dialog's choices, so this switches
               // only the displayed list to that order.
               UserPrefs.setSortOrder(activity.displayListId, 0);
               activity.onSortOrderSelected();
               dialog.cancel();
             }
           })
           .setNegativeButton("No", new DialogInterface.OnClickListener()
           {
              public void onClick(DialogInterface dialog, int id)
              { 
                dialog.cancel();
              }
           });
      
    AlertDialog alert = builder.create();
    
    return alert;
  }
  
  /**
   * Quick edit the name of an existing task.
   */
  public static Dialog dialogQuickEditName(final DashboardActivity activity)
  {
    final EditText taskNameView = new EditText(activity);
    AlertDialog.Builder builder;

    // The field is prefilled with the selected task's current name. The task is read when the
    // dialog is built, which is why the dialog is rebuilt on every show.
    taskNameView.setText(DBLocalUtils.getTaskName(activity.selectedTaskId));
    taskNameView.setHint("Name");
    taskNameView.setGravity(Gravity.TOP | Gravity.LEFT);
    taskNameView.setKeyListener(new TextKeyListener(TextKeyListener.Capitalize.SENTENCES, false));
    builder = new AlertDialog.Builder(activity);
    builder.setView(taskNameView)
           .setTitle("Name")
           .setCancelable(true)
           .setPositiveButton("OK", new DialogInterface.OnClickListener()
           {
             public void onClick(DialogInterface dialog, int id)
             {
               // The new name is written straight to the database, and the activity refreshes the
               // selected task's display.
               DBLocalUtils.renameTask(activity.selectedTaskId, taskNameView.getText().toString());
               activity.onSelectedTaskChange();
               activity.hideKeyboard((Dialog)dialog, taskNameView);
               dialog.cancel();
             }
           })
           .setNegativeButton("Cancel", new DialogInterface.OnClickListener()
           {
             public void onClick(DialogInterface dialog, int id)
             {
               activity.hideKeyboard((Dialog)dialog, taskNameView);
               dialog.cancel();
             }
           });
     
    AlertDialog alert = builder.create();
    activity.showKeyboard(alert, taskNameView);

    return alert;
  }

  /**
   * Date picker for selecting the due date of an existing task.
   */
  public static Dialog dialogQuickEditDueDate(final DashboardActivity activity)
  {
    // Unlike the new-task date picker, every path here writes straight to the selected task's row
    // instead of to the shared static fields.
    int selectedJulian = DBLocalUtils.getTaskDueDate(activity.selectedTaskId);
    Time focus = new Time();
    focus.setToNow();
    if (selectedJulian > 0) focus.setJulianDay(selectedJulian);
    DatePickerDialog.OnDateSetListener listener2 = new DatePickerDialog.OnDateSetListener()
    {
      @Override
      public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
      {
        Time targDate = new Time();
        targDate.set(dayOfMonth, monthOfYear, year);
        targDate.normalize(false);
        // The same local-midnight to Julian day conversion as onDateSet, so both editors store
        // equal values for the same picked date.
        int dueDate = Time.getJulianDay(targDate.toMillis(false), TimeZone.getDefault().getOffset(targDate.toMillis(false)) / 1000);
        DBLocalUtils.setTaskDueDate(activity.selectedTaskId, dueDate);
        activity.onSelectedTaskChange();
      }
    };
    CalendarDialog.OnDateChosenListener listener3 = new CalendarDialog.OnDateChosenListener()
    {
      @Override
      public void onDateChosen(CalendarDialog dialog, int year, int monthOfYear,  int dayOfMonth)
      {
        Time targDate = new Time();
        targDate.set(dayOfMonth, monthOfYear, year);
        targDate.normalize(false);
        int dueDate = Time.getJulianDay(targDate.toMillis(false), TimeZone.getDefault().getOffset(targDate.toMillis(false)) / 1000);
        DBLocalUtils.setTaskDueDate(activity.selectedTaskId, dueDate);
        activity.onSelectedTaskChange();
      }
    };
    Dialog dialog;
    
    if (UserPrefs.getCalendarPicker())
    {
      dialog = new CalendarDialog(activity, listener3, focus.year, focus.month, focus.monthDay);
    }
    else
    {
      DatePickerDialog datePicker = new DatePickerDialog(activity, listener2, focus.year, focus.month, focus.monthDay);
      dialog = datePicker;
      datePicker.setCancelable(true);
      datePicker.setButton(DatePickerDialog.BUTTON_NEUTRAL, "Tomorrow", new DialogInterface.OnClickListener()
      {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
          // Today plus one Julian day is stored for the selected task immediately.
          int selectedJulian = Util.todayJulian();
          selectedJulian++;
          DBLocalUtils.setTaskDueDate(activity.selectedTaskId, selectedJulian);
          activity.onSelectedTaskChange();
        }
      });
      datePicker.setButton(DatePickerDialog.BUTTON_NEGATIVE, "1 Week", new DialogInterface.OnClickListener()
      {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
          int selectedJulian = Util.todayJulian();
          selectedJulian += 7;
          DBLocalUtils.setTaskDueDate(activity.selectedTaskId, selectedJulian);
          activity.onSelectedTaskChange();
        }
      });
      TextView title = new TextView(activity);
      title.setText("Due Date");
      title.setTextSize(22);
      title.setTextColor(Color.WHITE);
      title.setGravity(Gravity.CENTER);
      datePicker.setCustomTitle(title);
    }
    return dialog;
  }

  /**
   * Dialog showing frequency with which to repeat a task.
   */
  public static Dialog dialogQuickEditRepeat(final DashboardActivity activity)
  {
    AlertDialog.Builder builder;
    LayoutInflater layoutInflater = activity.getLayoutInflater();
    View layout = layoutInflater.inflate(R.layout.repeat_dialog, null);
    final EditText repeatText = (EditText)layout.findViewById(R.id.RepeatDays);
    final CheckBox repeatFromComplete = (CheckBox)layout.findViewById(R.id.RepeatFromCompleteDate);
    
    // Set the initial values.
    int days = DBLocalUtils.getTaskRepeatDays(activity.selectedTaskId);
    repeatText.setText(days > 0 ? Integer.toString(days) : "");
    if (days == 5301) repeatText.setText("Monthly");
    else if (days == 5302) repeatText.setText("Yearly");
    repeatFromComplete.setChecked(DBLocalUtils.getTaskRepeatFromComplete(activity.selectedTaskId));
    
    // Setup the buttons.
    layout.findViewById(R.id.RepeatDaily).setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        repeatText.setText("1");
      }
    });
    layout.findViewById(R.id.RepeatWeekly).setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        repeatText.setText("7");
      }
    });
    layout.findViewById(R.id.RepeatMonthly).setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        repeatText.setText("Monthly");
      }
    });
    layout.findViewById(R.id.RepeatYearly).setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        repeatText.setText("Yearly");
      }
    });
    repeatFromComplete.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener()
    {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
      {
        // The flag is written to the database as soon as the box is toggled, even if the dialog is
        // then cancelled.
        DBLocalUtils.setTaskRepeatFromComplete(activity.selectedTaskId, isChecked);
      }
    });
    
    builder = new AlertDialog.Builder(activity);
    builder.setTitle("Repeat Frequency")
           .setView(layout)
           .setPositiveButton("OK", new DialogInterface.OnClickListener()
           {
             public void onClick(DialogInterface dialog, int which)
             {
               // The text is parsed with the same rules as the new-task repeat dialog, so both
               // dialogs store the same codes for the same input.
               String repeatString = repeatText.getText().toString();
               if (Util.empty(repeatString))
               {
                 repeatString = "-1";
               }
               else if ("Monthly".contains(repeatString) || repeatString.contains("Monthly"))
               {
                 repeatString = "5301";
               }
               else if ("Yearly".contains(repeatString) || repeatString.contains("Yearly"))
               {
                 repeatString = "5302";
               }
               int days = -1;
               try
               {
                 days = Integer.valueOf(repeatString);
               }
               catch (Exception e)
               {
                 // Invalid repeat frequency value.
               }
               // A repeating task needs a due date, so today is stored when the task has none.
               if (days > 0)
               {
                 int dueDate = DBLocalUtils.getTaskDueDate(activity.selectedTaskId);
                 if (dueDate <= 0)
                 {
                   dueDate = Util.todayJulian();
                   DBLocalUtils.setTaskDueDate(activity.selectedTaskId, dueDate);
                 }
               }
               // The days value is saved with the two-argument form; the from-complete flag was
               // already written by the checkbox listener.
               DBLocalUtils.setTaskRepeat(activity.selectedTaskId, days);
               activity.onSelectedTaskChange();
             } 
           })
           .setNegativeButton("No Repeat", new DialogInterface.OnClickListener()
           {
             public void onClick(DialogInterface dialog, int which)
             {
               DBLocalUtils.setTaskRepeat(activity.selectedTaskId, -1);
               activity.onSelectedTaskChange();
             } 
           })
           .setCancelable(true);
    AlertDialog dialog = builder.create();
    return dialog;
  }
  
  /**
   * Dialog for picking the reminder time of an existing task.
   */
  public static Dialog dialogQuickEditReminder(final DashboardActivity activity)
  {
    long alarmMillis = DBLocalUtils.getTaskReminderMillis(activity.selectedTaskId);
    Time alarmTime = new Time();
    alarmTime.setToNow();
    // -1 means no stored reminder. The picker then opens on the next whole hour; otherwise it
    // opens on the stored alarm's time with seconds dropped.
    if (alarmMillis > -1)
    {
      alarmTime.set(alarmMillis);
      alarmTime.second = 0;
    }
    else
    {
      alarmTime.hour++;
      alarmTime.minute = 0;
      alarmTime.second = 0;
    }
    alarmTime.normalize(false);
    TimePickerDialog.OnTimeSetListener listener = new TimePickerDialog.OnTimeSetListener()
    {
      @Override
      public void onTimeSet(TimePicker view, int hourOfDay, int minute)
      {
        // The reminder is saved first. The due date is forced to today when missing, then read
        // again so the alarm falls on the task's due day at the picked hour and minute.
        DBLocalUtils.setTaskReminder(activity.selectedTaskId, hourOfDay, minute);
        if (hourOfDay >= 0 && minute >= 0)
        {
          int dueDate = DBLocalUtils.getTaskDueDate(activity.selectedTaskId);
          if (dueDate <= 0)
          {
            dueDate = Util.todayJulian();
            DBLocalUtils.setTaskDueDate(activity.selectedTaskId, dueDate);
          }
          Time alarmTime = new Time();
          alarmTime.setToNow();
          // The due date is read again, so a date just written above is the one used for the
          // alarm.
          dueDate = DBLocalUtils.getTaskDueDate(activity.selectedTaskId);
          if (dueDate > 0) alarmTime.setJulianDay(dueDate);
          alarmTime.hour = hourOfDay;
          alarmTime.minute = minute;
          alarmTime.normalize(false);
          ReminderManager.scheduleReminder(activity, alarmTime.toMillis(false), activity.selectedTaskId);
          activity.onSelectedTaskChange();
        }
      }
    };
    Dialog dialog;
    TimePickerDialog timeDialog;
    dialog = timeDialog = new TimePickerDialog(activity, listener, alarmTime.hour, alarmTime.minute,
        UserPrefs.is24HourFormat());
    timeDialog.setButton(TimePickerDialog.BUTTON_NEGATIVE, "Remove Reminder", new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int which)
      {
        // Clears both the stored reminder and the scheduled alarm, so a removed reminder can no
        // longer fire.
        DBLocalUtils.setTaskReminder(activity.selectedTaskId, -1, -1);
        ReminderManager.cancelReminder(activity, activity.selectedTaskId);
        activity.onSelectedTaskChange();
      }
    });
    timeDialog.setCancelable(true);
    return dialog;
  }
  
  /**
   * Quick edit notes. Allows editing the notes for an existing task.
   */
  public static Dialog dialogQuickEditNotes(final DashboardActivity activity)
  {
    final EditText notesView = new EditText(activity);
    AlertDialog.Builder builder;

    // The field is prefilled with the selected task's stored notes, and OK overwrites them in the
    // database.
    notesView.setText(DBLocalUtils.getTaskNotes(activity.selectedTaskId));
    notesView.setHint("Notes");
    notesView.setMinLines(3);
    notesView.setGravity(Gravity.TOP | Gravity.LEFT);
    notesView.setKeyListener(new TextKeyListener(TextKeyListener.Capitalize.SENTENCES, false));
    builder = new AlertDialog.Builder(activity);
    builder.setView(notesView)
           .setTitle("Notes")
           .setCancelable(true)
           .setPositiveButton("OK", new DialogInterface.OnClickListener()
           {
             public void onClick(DialogInterface dialog, int id)
             { 
               DBLocalUtils.setNotes(activity.selectedTaskId, notesView.getText().toString());
               activity.onSelectedTaskChange();
               activity.hideKeyboard((Dialog)dialog, notesView);
               dialog.cancel();
             }
           })
           .setNegativeButton("Cancel", new DialogInterface.OnClickListener()
           {
             public void onClick(DialogInterface dialog, int id)
             {
               activity.hideKeyboard((Dialog)dialog, notesView);
               dialog.cancel();
             }
           });
    AlertDialog alert = builder.create();
    activity.showKeyboard(alert, notesView);

    return alert;
  }
  
  /**
   * Confirmation dialog for deleting a list.
   */
  public static Dialog dialogConfirmListDelete(final DashboardActivity activity)
  {
    // displayListId is read at build time, so the caller must have set it to the list being
    // deleted.
    final String message =
        "Are you sure you want to delete '" + DBLocalUtils.getListName(activity.displayListId) + "'?" +
        " All the tasks in this list will also be deleted.\n" +
        "This can be undone in the preferences menu as long" +
        " as the account is not removed from GTO.";

    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    builder.setMessage(message)
           .setIcon(R.drawable.warning)
           .setTitle("Confirm Delete")
           .setCancelable(true)
           .setPositiveButton("Delete", new DialogInterface.OnClickListener()
           {
             public void onClick(DialogInterface dialog, int id)
             {
               long accountId = DBLocalUtils.getListAccountId(activity.displayListId);
               boolean isOfflineList = Util.equalNoCase(activity.getString(R.string.offline_task_account_email), DBLocalUtils.getAccountEmail(accountId));
               // The offline account must keep at least one list. When the list being deleted is
               // its last active one, an explanation is shown and nothing is deleted.
               if (isOfflineList && DBLocalUtils.getActiveListCount(accountId) <= 1)
               {
                 activity.showDialog(DELETE_OFFLINE_LIST);
               }
               else
               {
                 // The quick-add list is read before deletion, so it can be compared with the
                 // deleted list afterwards.
                 long oldQuickAddListId = UserPrefs.getQuickAddListId();
                 DBLocalUtils.deleteList(activity.displayListId);
                 ServerSync.syncAccount(accountId, ServerSync.SyncType.SEND_ONLY, activity, activity, activity.syncStatusHandler);
               
                 // If we just deleted the default Quick Add List, choose another one as the default.
                 if (oldQuickAddListId == activity.displayListId)
                 {
                   // When the deleted list was the quick-add list, the default moves to the
                   // undeleted list with the largest id.
                   UserPrefs.setQuickAddListId(DBLocalUtils.getMaxUndeletedListId());
                 }
                 // displayListId is cleared before leaving edit mode, so the activity no longer
                 // points at the deleted list.
                 activity.displayListId = -1;
                 activity.finishEditList();
               }
             }
          })
          .setNegativeButton("Cancel", new DialogInterface.OnClickListener()
          {
            public void onClick(DialogInterface dialog, int id)
            { 
              dialog.cancel();
            }
         });
    AlertDialog alert = builder.create();
  
    return alert;
  }
  
  /**
   * Confirmation dialog for deleting all completed tasks in a single list.
   */
  public static Dialog dialogConfirmClearListCompleted(final DashboardActivity activity)
  {
    final String message = "Are you sure you want to delete all the completed tasks for this list?";

    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    builder.setMessage(message)
           .setIcon(R.drawable.warning)
           .setTitle("Confirm Delete")
           .setCancelable(true)
           .setPositiveButton("Delete", new DialogInterface.OnClickListener()
           {
             public void onClick(DialogInterface dialog, int id)
             {
               clearListCompletedTasksConfirmed(activity);
             }
           })
           .setNegativeButton("Cancel", new DialogInterface.OnClickListener()
           {
             public void onClick(DialogInterface dialog, int id)
             { 
               dialog.cancel();
             }
           });
    AlertDialog alert = builder.create();
  
    return alert;
  }
  
  /**
   * Informative dialog to explain why an offline list cannot be deleted.
   */
  public static Dialog dialogDeleteOfflineList(final DashboardActivity activity)
  {
    final String message = "The Offline Tasks account must have at least one list.\n\n" +
                           "To delete this list, first create a new list in the Offline Tasks account.";

    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    builder.setMessage(message)
           .setIcon(R.drawable.warning)
           .setTitle("Cannot Delete")
           .setCancelable(true)
           .setPositiveButton("OK", new DialogInterface.OnClickListener()
           {
            public void onClick(DialogInterface dialog, int id)
            {
             dialog.cancel();
            }
           });
    AlertDialog alert = builder.create();
  
    return alert;
  }

  /**
   * Sync error message.
   */
  public static Dialog dialogSyncError(final DashboardActivity activity)
  {
    String message;
    
    // The detailed error text is shown only when the sync status is ERROR; any other status gets
    // the generic retry message.
    if (ServerSync.getStatus() == ServerSync.SyncStatus.ERROR)
    {
      message = "GTO encountered an error while syncing:\n\n" + ServerSync.getError();
    }
    else
    {
      message = "GTO was not able to sync with the Google servers." +
          " Please exit GTO and try again in a few minutes.";
    }

    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    builder.setMessage(message)
           .setIcon(R.drawable.warning)
           .setTitle("Sync Error")
           .setCancelable(true)
           .setPositiveButton("OK", new DialogInterface.OnClickListener()
           {
             public void onClick(DialogInterface dialog, int id)
             {
               dialog.cancel();
             }
           })
           .setNegativeButton("Disable these messages", new DialogInterface.OnClickListener()
           {
             public void onClick(DialogInterface dialog, int id)
             { 
               // Stores the preference that turns these messages off; the dialog itself closes
               // either way.
               UserPrefs.setShowSyncErrors(false);
               dialog.cancel();
             }
           });
    AlertDialog alert = builder.create();
  
    return alert;
  }
  
  /**
   * Message warning about duplicate tasks during changeover to new sync API.
   */
  public static Dialog dialogConvertingNewAPI(final DashboardActivity activity)
  {
    final String message = "Starting with the latest update, GTO is using a new system to sync tasks." +
        " This means faster and more reliable syncing than before. Right now GTO is doing a few syncs" +
        " and converting things over to the new system.\n\n" +
        "During the conversion, it's possible that a few tasks might get duplicated." +
        " This is a one-time thing, and most phones won't have this problem." +
        " But if you do notice any duplicates, it's safe to delete them.\n\n" +
        "If you have any other problems with GTO, you can contact Example Apps support" +
        " at support@vendor.example.";

    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    builder.setMessage(message)
           .setIcon(R.drawable.icon)
           .setTitle("New Sync System")
           .setCancelable(true)
           .setPositiveButton("OK", new DialogInterface.OnClickListener()
           {
             public void onClick(DialogInterface dialog, int id)
             {
               // Removing the dialog by id means the next showDialog for this id rebuilds it.
               activity.removeDialog(MainDialogHelper.CONVERTING_NEW_API);
               dialog.cancel();
             }
           });
    AlertDialog alert = builder.create();
  
    return alert;
  }
  
  /**
   * Generic message with title that can be shown from anywhere.
   */
  public static Dialog dialogGenericMessage(final DashboardActivity activity, String title, String message)
  {
    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    builder.setMessage(message)
           .setIcon(R.drawable.icon)
           .setTitle(title)
           .setCancelable(true)
           .setPositiveButton("OK", new DialogInterface.OnClickListener()
           {
             public void onClick(DialogInterface dialog, int id)
             {
               // Removing the dialog by id lets the next GENERIC_MESSAGE request be built again
               // with its new title and message from the Bundle.
               activity.removeDialog(MainDialogHelper.GENERIC_MESSAGE);
               dialog.cancel();
             }
           });
    AlertDialog alert = builder.create();
  
    return alert;
  }
  
}
