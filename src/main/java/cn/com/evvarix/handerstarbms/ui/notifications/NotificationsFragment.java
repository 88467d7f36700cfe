/*
 * Builds a settings screen as a RecyclerView and acts on row taps by position. Row 0 picks a
 * language, row 2 sets a positive time interval, row 3 opens the log screen, and row 5, after ten
 * taps, opens the config writer if Bluetooth is connected. Choices are saved through PrefUtils
 * under "language", "TimeInterval" and "BluetoothStatus", which other activities can also read or
 * write. After each change, refreshUI reloads the title, redraws the list and asks the hosting
 * MainActivity to update its bottom menu.
 */
package cn.com.evvarix.handerstarbms.ui.notifications;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.com.evvarix.handerstarbms.Adapter.settingAdapter;
import cn.com.evvarix.handerstarbms.MainActivity;
import cn.com.evvarix.handerstarbms.R;
import cn.com.evvarix.handerstarbms.Utility.PrefUtils;
import cn.com.evvarix.handerstarbms.WriteConfigActivity;
import cn.com.evvarix.handerstarbms.ui.logActivity;

import java.util.List;
import java.util.Locale;

public class NotificationsFragment extends Fragment
{

    private NotificationsViewModel notificationsViewModel;
    private List<String> cellList;
    private TextView titleTextview;
    private RecyclerView settingRecyclerView;
    private settingAdapter mSettingadapter;
    /**
     * Counts taps on row 5 for the life of this fragment instance and is never reset, so once it
     * reaches 10 every later tap on that row runs the connection check again.
     */
    private int engineModeCount=0;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        notificationsViewModel =
                ViewModelProviders.of(this).get(NotificationsViewModel.class);

        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.fragment_notifications, container, false);
        titleTextview =(TextView) v.findViewById(R.id.TextviewTitle);

        settingRecyclerView = (RecyclerView) v.findViewById(R.id.recycleSetting);

        //设置布局管理器为线性列表
        settingRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        //Adapter
        mSettingadapter = new settingAdapter(cellList, null, getActivity());
        settingRecyclerView.setAdapter(mSettingadapter);
        // Each position is tested by its own if, and only one can match; taps on rows 1 and 4 do
        // nothing beyond the log line.
        mSettingadapter.setOnItemClickListener(new settingAdapter.OnItemClickListener() {
            public void onClick(int position)
            {
                Log.e("click","click" + position);
                if(position==0) //language
                {
                    // The order of this array must match the which branches below. For example,
                    // tapping "English" gives which 1, which stores "en" and applies
                    // Locale.ENGLISH, and any index past 3 falls to French.
                    final String[] Languagelist ={"中文","English","Deutsch","日本語","Français"};
                    AlertDialog.Builder builder = new AlertDialog.Builder(NotificationsFragment.this.getActivity());
                    builder.setTitle(NotificationsFragment.this.getActivity().getString(R.string.Language));
                    builder.setItems(Languagelist, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog,  int which)
                        {
                            if(which==0)
                            {
                                PrefUtils.putString("language", "cn", NotificationsFragment.this.getActivity());
                                changeAppLanguage(Locale.SIMPLIFIED_CHINESE);
                            }
                            else if(which==1)
                            {
                                PrefUtils.putString("language", "en", NotificationsFragment.this.getActivity());
                                changeAppLanguage(Locale.ENGLISH);
                            }
                            else if(which==2)
                            {
                                PrefUtils.putString("language", "de", NotificationsFragment.this.getActivity());
                                changeAppLanguage(Locale.GERMAN);
                            }
                            else if(which==3)
                            {
                                PrefUtils.putString("language", "ja", NotificationsFragment.this.getActivity());
                                changeAppLanguage(Locale.JAPANESE);
                            }
                            else
                            {
                                PrefUtils.putString("language", "fr", NotificationsFragment.this.getActivity());
                                changeAppLanguage(Locale.FRANCE);
                            }
                            // Runs after the locale change so the title and list rows are read
                            // again from the strings of the new locale.
                            refreshUI();
                        }
                    });
                    builder.show();
                }
                if(position==2) //time interval
                {
                    // The input field is built in code with no input type, so any text can be
                    // typed and is only checked when Confirm is pressed.
                    final EditText inputServer = new EditText(NotificationsFragment.this.getActivity());
                    AlertDialog.Builder builder = new AlertDialog.Builder(NotificationsFragment.this.getActivity());
                    builder.setTitle(NotificationsFragment.this.getActivity().getString(R.string.PleaseInputTimeInterval)).setIcon(android.R.drawable.ic_dialog_info).setView(inputServer).setNegativeButton(NotificationsFragment.this.getActivity().getString(R.string.Cancel), new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                        }
                    });
                    builder.setPositiveButton(NotificationsFragment.this.getActivity().getString(R.string.Confirm), new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            String timeintervalstring= inputServer.getText().toString();
                            int timeinterval;
                            try
                            {
                                // "15" stores 15. "", "abc" or a number too large for int, such as
                                // "99999999999", throws and becomes 0. "-5" parses but fails the
                                // check below, so both cases show the error dialog.
                                timeinterval = Integer.parseInt(timeintervalstring);
                            }
                            catch (NumberFormatException e) //empty or not a number
                            {
                                timeinterval = 0;
                            }
                            if(timeinterval>0) //valid
                            {
                                PrefUtils.putInt("TimeInterval", timeinterval, NotificationsFragment.this.getActivity());
                                refreshUI();
                            }
                            else //invalid
                            {
                                // A one-item list serves as the OK button; the handler can be
                                // empty because tapping an item in a setItems dialog dismisses it.
                                final String[] OKlist ={NotificationsFragment.this.getString(R.string.Confirm)};
                                AlertDialog.Builder builder = new AlertDialog.Builder(NotificationsFragment.this.getActivity());
                                builder.setTitle(NotificationsFragment.this.getString(R.string.TimeIntervalError));
                                builder.setItems(OKlist, new DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface dialog,  int which)
                                    {
                                    }
                                });
                                builder.show();
                            }
                        }
                    });
                    builder.show();
                }
                // Opens the log screen on top of the host activity; nothing is passed in the
                // intent.
                if(position==3)
                {
                    Intent intent = new Intent(NotificationsFragment.this.getActivity(),logActivity.class);
                    startActivity(intent);
                }
                if(position==5)
                {
                    // Taps one to nine only raise the count; the tenth and every later tap reach
                    // the check below.
                    engineModeCount++;
                    if(engineModeCount>=10) //engineering mode
                    {
                        // If no status was ever saved, the default "disconnected" means the config
                        // screen stays closed until something stores "connected".
                        String bluetoothstatusstring = PrefUtils.getString("BluetoothStatus", "disconnected",NotificationsFragment.this.getActivity());
                        if(bluetoothstatusstring.equals("connected"))
                        {
                            Intent intent = new Intent(NotificationsFragment.this.getActivity(),WriteConfigActivity.class);
                            startActivity(intent);
                        }
                        else
                        {
                            final String[] OKlist ={NotificationsFragment.this.getString(R.string.Confirm)};
                            AlertDialog.Builder builder = new AlertDialog.Builder(NotificationsFragment.this.getActivity());
                            builder.setTitle(NotificationsFragment.this.getString(R.string.device_disconnected));
                            builder.setItems(OKlist, new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog,  int which)
                                {
                                }
                            });
                            builder.show();
                        }
                    }
                }
            }
        });
        refreshUI();
        return v;
    }

    /**
     * Can only run after onCreateView has set titleTextview and the adapter. The cast requires the
     * host activity to be a MainActivity, otherwise it throws ClassCastException.
     */
    private void refreshUI()
    {
        titleTextview.setText(NotificationsFragment.this.getActivity().getString(R.string.config));
        mSettingadapter.notifyDataSetChanged(); //refresh UI
        ((MainActivity)getActivity()).updateBottomMenu();
    }
    /**
     * Changes the Configuration object held by this fragment's Resources and applies it with
     * updateConfiguration. From API 17 setLocale is used; older versions set the public locale
     * field directly. Only strings loaded after this call use the new locale, which is why callers
     * follow it with refreshUI.
     */
    public void changeAppLanguage(Locale sysLocale)
    {
        DisplayMetrics dm = NotificationsFragment.this.getResources().getDisplayMetrics();
        Configuration conf = NotificationsFragment.this.getResources().getConfiguration();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
        {
            conf.setLocale(sysLocale);
        }
        else
        {
            conf.locale = sysLocale;
        }

        NotificationsFragment.this.getResources().updateConfiguration(conf, dm);
    }

    /**
     * Sends a broadcast with action "com.handerstarBMS.BLE", where TYPE "WRITE" and DATA carry the
     * command for whichever receiver handles that action. The getActivity null check skips the
     * send when the fragment is not attached.
     */
    private void sendCommand(String Cmdstring)
    {
        Intent intent = new Intent("com.handerstarBMS.BLE");
        intent.putExtra("TYPE", "WRITE");
        intent.putExtra("DATA", Cmdstring);
        if(getActivity()!=null)
        {
            getActivity().sendBroadcast(intent);
        }
    }

    /**
     * Implements the adapter's other click interface with an empty body; taps here are handled by
     * the OnItemClickListener set in onCreateView.
     */
    class ItemClick implements settingAdapter.OnRecyclerItemClickListener {
        @Override
        public void onItemClick(View v, int position) {
        }
    }
}
