/*
 * Builds a settings screen as a RecyclerView list and reacts to taps on its rows. Row 0 opens a
 * language picker, row 2 asks for a time interval, and row 3 opens the log screen. Each accepted
 * choice is saved through PrefUtils and then redrawn by refreshUI. That redraw resets the title,
 * rebinds the adapter and updates the host activity's bottom menu. onCreateView must assign the
 * title view and the adapter before refreshUI runs, since refreshUI uses both.
 */
package cn.com.obmemex.xbms.ui.notifications;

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
import cn.com.obmemex.xbms.MainActivity;
import cn.com.obmemex.xbms.R;
import cn.com.evvarix.handerstarbms.Utility.PrefUtils;
import cn.com.evvarix.handerstarbms.ui.logActivity;
import cn.com.evvarix.handerstarbms.ui.notifications.NotificationsViewModel;

import java.util.List;
import java.util.Locale;

public class NotificationsFragment extends Fragment {

    private NotificationsViewModel notificationsViewModel;
    private TextView titleTextview;
    /**
     * Counter starting at zero; nothing in this file reads or changes it.
     */
    private int engineModeCount=0;

    /**
     * Row data handed to the adapter; it is never assigned here, so the adapter receives null.
     */
    private List<String> cellList;
    private settingAdapter mSettingadapter;
    private RecyclerView settingRecyclerView;


    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        notificationsViewModel =
                ViewModelProviders.of(this).get(NotificationsViewModel.class);
        View root = inflater.inflate(R.layout.fragment_notifications, container, false);

        titleTextview = (TextView) root.findViewById(R.id.TextviewTitle);

        settingRecyclerView=root.findViewById(R.id.recycleSetting);
        // A LinearLayoutManager lays the settings rows out as a single vertical list.
        settingRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));


        mSettingadapter=new settingAdapter(cellList,null,getActivity());
        settingRecyclerView.setAdapter(mSettingadapter);

        mSettingadapter.setOnItemClickListener(new settingAdapter.OnItemClickListener() {
            @Override
            public void onClick(int position) {
                Log.e("click", "click" + position);
                if(position==0){
                    final String[] Languagelist = {"中文", "English"};
                    AlertDialog.Builder singleChoiceDialog =
                            new AlertDialog.Builder(getActivity());
                    singleChoiceDialog.setTitle(getActivity().getString(R.string.Language));
                    // A picked entry stores a short language code under the "language" key and
                    // switches the Resources locale before the UI is redrawn. For example, picking
                    // "English" (which is 1) stores "en" and applies Locale.ENGLISH.
                    singleChoiceDialog.setItems(Languagelist, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if(which==0) {
                                PrefUtils.putString("language", "cn", getActivity());
                                changeAppLanguage(Locale.SIMPLIFIED_CHINESE);
                            } else
                            if(which==1) {
                                PrefUtils.putString("language", "en", getActivity());
                                changeAppLanguage(Locale.ENGLISH);
                            }else if(which==2) {
                                PrefUtils.putString("language", "de", getActivity());
                                changeAppLanguage(Locale.GERMAN);
                            }else if(which==3) {
                                PrefUtils.putString("language", "ja", getActivity());
                                changeAppLanguage(Locale.JAPANESE);
                            }else{
                                PrefUtils.putString("language", "fr", getActivity());
                                changeAppLanguage(Locale.FRANCE);
                            }


                            // Redrawing is needed because changeAppLanguage only changes the
                            // configuration; the title and rows keep their old text until they are
                            // reloaded.
                            refreshUI();


                        }
                    });
                    singleChoiceDialog.show();
                }

                if(position==2){
                    // A plain EditText is used as the dialog's content view, so any text can be
                    // typed and must be validated on confirm.
                    final EditText inputServer = new EditText(getActivity());

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(getActivity().getString(R.string.PleaseInputTimeInterval)).setIcon(
                            android.R.drawable.ic_dialog_info).setView(
                            inputServer).setNegativeButton(getActivity().getString(R.string.Cancel),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    builder.setPositiveButton(getActivity().getString(R.string.Confirm),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    String inputS = inputServer.getText().toString();

                                    int length = inputS.length();
                                    // An empty field goes straight to the error dialog, without
                                    // trying to parse it.
                                    if(length>0){
                                        // Non-numeric input is treated as an invalid interval
                                        int time;
                                        try {
                                            time=Integer.valueOf(inputS);
                                        } catch (NumberFormatException e) {
                                            time=0;
                                        }
                                        // Only strictly positive values are saved. "15" stores 15,
                                        // while "0", "-3" or "abc" (parsed as 0) all show the
                                        // error dialog.
                                        if(time>0){
                                            // This second parse cannot throw, because the same
                                            // string already parsed successfully above.
                                            PrefUtils.putInt("TimeInterval",Integer.valueOf(inputS),getActivity());
                                            refreshUI();
                                        }else{
                                            AlertDialog.Builder singleChoiceDialogA =
                                                    new AlertDialog.Builder(getActivity());
                                            singleChoiceDialogA.setTitle(getString(R.string.TimeIntervalError));
                                            final String[] OKlist = {getString(R.string.Confirm)};
                                            // The single "Confirm" item does nothing in its
                                            // handler; tapping an item in a list dialog closes it,
                                            // which is all the error dialog needs.
                                            singleChoiceDialogA.setItems(OKlist, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                }
                                            });
                                            singleChoiceDialogA.show();
                                        }

                                    }else{
                                        AlertDialog.Builder singleChoiceDialogA =
                                                new AlertDialog.Builder(getActivity());
                                        singleChoiceDialogA.setTitle(getString(R.string.TimeIntervalError));
                                        final String[] OKlist = {getString(R.string.Confirm)};
                                        singleChoiceDialogA.setItems(OKlist, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                            }
                                        });
                                        singleChoiceDialogA.show();

                                    }



                                }
                            });
                    builder.show();
                }

                if(position==3){

                    Intent intent = new Intent(getActivity(), logActivity.class);
                    startActivity(intent);

                }

            }
        });


        // Runs once at creation so the title and bottom menu match the current settings before any
        // tap.
        refreshUI();

        return root;
    }

    /**
     * Re-reads every visible string from resources, so a locale change made just before takes
     * effect. Requires the host activity to be MainActivity, because of the cast.
     */
    private void refreshUI() {
        titleTextview.setText(getActivity().getString(R.string.config));
        mSettingadapter.notifyDataSetChanged();
        MainActivity mActivity = (MainActivity) getActivity();
        mActivity.updateBottomMenu();
    }

    /**
     * Changes the locale of this fragment's Resources in place through updateConfiguration. Only
     * strings loaded after this call use the new language.
     */
    public void changeAppLanguage(Locale locale) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        Configuration configuration = getResources().getConfiguration();
        // system language
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            configuration.setLocale(locale);
        } else {
            configuration.locale = locale;
        }
        getResources().updateConfiguration(configuration, metrics);
    }

    /**
     * Sends a broadcast with action "com.handerstarBMS.BLE", carrying a "WRITE" type and the given
     * command string as extras. Nothing in this fragment calls this method.
     */
    private void sendCommand(String commandString) {
        final Intent intent = new Intent("com.handerstarBMS.BLE");
        intent.putExtra("TYPE", "WRITE");
        intent.putExtra("DATA", commandString);
        // Skipped when the fragment is detached, since there is then no activity to send from.
        if (getActivity() != null) {
            getActivity().sendBroadcast(intent);
        }
    }

    /**
     * Implements the adapter's other click interface with an empty body; this fragment never
     * registers it, as clicks go through setOnItemClickListener above.
     */
    class ItemClick implements settingAdapter.OnRecyclerItemClickListener {

        @Override
        public void onItemClick(View view, int position) {
        }
    }


}
