/*
 * Lists DeviceItems in the navigation drawer. It tracks one selected row, drawn with the active
 * icon, a grey background and a visible leftView, and at most one open rename/delete panel.
 * setSelectedIndex records the chosen item, asks MainActivityMaterial to load that device's clips
 * and closes the drawer, while the row click repaints every row with notifyDataSetChanged. Delete
 * asks for confirmation, runs DeleteDevice, and on success removes the device from the database
 * and the list and then reselects row 0. Rename starts DeviceRenameActivity for a result. The
 * activity given must be a MainActivityMaterial.
 */
package com.selmerex.android.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selmerex.android.R;
import com.selmerex.android.activities.DeviceRenameActivity;
import com.selmerex.android.activities.MainActivityMaterial;
import com.selmerex.android.asynctaskclasses.DeleteDevice;
import com.selmerex.android.db.DatabaseHandler;
import com.selmerex.android.db.DeviceItem;
import com.selmerex.android.manager.SessionManager;

import java.util.ArrayList;

public class DeviceManagerAdapterNew extends RecyclerView.Adapter<DeviceManagerAdapterNew.MyViewHolder> {
    private Context context = null;
    private Activity activity = null;
    public ArrayList<DeviceItem> lstDeviceItems = null;
    private LayoutInflater inflater;
    private Typeface latoRegular;
    /**
     * Starts at -2, which no accepted index equals, so the first setSelectedIndex call with -1 or
     * a row always takes effect. -1 means no row is selected, and device "0" is shown.
     */
    private int selectedIndex = -2;
    /**
     * Set together with selectedIndex in setSelectedIndex; null when the index is -1.
     */
    private DeviceItem selectedDeviceItem = null;
    private MyViewHolder previousHolder = null;
    /**
     * The rename/delete panel that is open now, or null; it lets opening one panel close the
     * previous one.
     */
    private LinearLayout previousDeviceManager = null;

    public DeviceManagerAdapterNew(Context _context, Activity _activity, ArrayList<DeviceItem> _lstDeviceItems) {
        this.context = _context;
        this.activity = _activity;
        this.lstDeviceItems = _lstDeviceItems;
        inflater = LayoutInflater.from(context);
        latoRegular = Typeface.createFromAsset(context.getAssets(), "fonts/latoregular.ttf");
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.navigation_item, parent, false);
        MyViewHolder holder = new MyViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, final int position) {
        // Any exception while binding is swallowed, so a failing row stays partly bound instead of
        // crashing the list.
        try {
            // A recycled holder starts with its panel closed, whichever row it showed before.
            if (previousDeviceManager == holder.llDeviceManager) {
                previousDeviceManager = null;
            }
            holder.llDeviceManager.setVisibility(View.GONE);
            // The id is shown after the adapterDeviceID label and one space.
            holder.deviceId.setText(activity.getResources().getString(R.string.adapterDeviceID) + " " + lstDeviceItems.get(position).get_deviceId());
            holder.deviceName.setText(lstDeviceItems.get(position).getDeviceName());
            // Only the row equal to selectedIndex gets the active look; -1 and -2 match no row, so
            // every row looks passive.
            if (selectedIndex != position) {
                setHolderDeviceImage(holder, lstDeviceItems.get(position), false);
            } else {
                setHolderDeviceImage(holder, lstDeviceItems.get(position), true);
            }
            holder.main.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Rows move when one above them is removed, so the position is read at the tap.
                    final int position = holder.getAdapterPosition();
                    try {
                        // Tapping the already selected row does nothing. Otherwise the full rebind
                        // repaints the old selection as passive, and binding also closes any open
                        // panel.
                        if (position != selectedIndex) {
                            setSelectedIndex(position);
                            notifyDataSetChanged();
                        }
                    } catch (Exception ex) {
                        Toast.makeText(context, ex.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }
            });
            // Toggles the rename/delete panel of this item; the "0" device has none
            holder.devicePhoto.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final int position = holder.getAdapterPosition();
                    try {
                        if (!lstDeviceItems.get(position).get_deviceId().equals("0")) {
                            // The old panel is hidden first. If it belongs to this row, the tap
                            // only closes it; otherwise this row's panel opens. For example, tap A
                            // to open A, tap B to close A and open B, then tap B again to close
                            // it.
                            if (previousDeviceManager != null) {
                                previousDeviceManager.setVisibility(View.GONE);
                            }
                            if (previousDeviceManager == holder.llDeviceManager) {
                                previousDeviceManager = null;
                            } else {
                                holder.llDeviceManager.setVisibility(View.VISIBLE);
                                previousDeviceManager = holder.llDeviceManager;
                            }
                        }
                    } catch (Exception ex) {

                    }
                }
            });
            holder.txtDeviceDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final int position = holder.getAdapterPosition();
                    try {
                        // The device id stored in the session marks the phone in use, and that
                        // device may not be deleted.
                        SessionManager sessionManager = new SessionManager(activity);
                        if (lstDeviceItems.get(position).get_deviceId().equals(sessionManager.getDeviceId())) {
                            Toast.makeText(context, context.getString(R.string.tstDeviceNotAllowedDeleteCurrent), Toast.LENGTH_LONG).show();
                        } else {
                            AlertDialog.Builder builder;
                            builder = new AlertDialog.Builder(activity, R.style.SelmeRexTheme_Dialog);
                            builder.setTitle(activity.getResources().getString(R.string.dialogTitleSure));
                            builder.setMessage(activity.getResources().getString(R.string.dialogMessageDeviceDelete));
                            builder.setPositiveButton(activity.getResources().getString(R.string.dialogActionYes), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    try {
                                        dialog.dismiss();
                                        // The position taken at the tap is used both to pick the
                                        // item sent to DeleteDevice and later in the result
                                        // callback.
                                        DeleteDevice deleteDevice = new DeleteDevice(activity, lstDeviceItems.get(position));
                                        deleteDevice.resultDeleteDevice = new DeleteDevice.IResultDeleteDevice() {
                                            @Override
                                            public void processFinish(Boolean result) {
                                                DatabaseHandler db;
                                                try {
                                                    // If the database cannot be opened, the callback
                                                    // returns with no toast and no change to the list.
                                                    db = new DatabaseHandler(activity.getApplicationContext());
                                                } catch (Exception ex) {
                                                    return;
                                                }
                                                try {
                                                    if (result) {
                                                        Toast.makeText(context, context.getString(R.string.tstDeviceDeleted), Toast.LENGTH_LONG).show();
                                                        // The local database row is removed before the list
                                                        // entry, while lstDeviceItems.get(position) still
                                                        // refers to the deleted device.
                                                        db.deleteDevice(lstDeviceItems.get(position).get_deviceId());
                                                        lstDeviceItems.remove(lstDeviceItems.get(position));
                                                        // Only the removed row is announced to the
                                                        // RecyclerView; the rows below it shift up by one.
                                                        notifyItemRemoved(position);
                                                        // Forcing -1 first makes setSelectedIndex(0) differ
                                                        // from the current value. Even when row 0 was
                                                        // already selected, the first device's clips then
                                                        // reload and the drawer closes.
                                                        selectedIndex = -1;
                                                        setSelectedIndex(0);
                                                    } else {
                                                        Toast.makeText(context, context.getString(R.string.tstDeviceNotDeleted), Toast.LENGTH_LONG).show();
                                                    }
                                                } catch (Exception ex) {
                                                    Toast.makeText(context, ex.getMessage(), Toast.LENGTH_LONG).show();
                                                }
                                            }

                                            @Override
                                            public void processFinish(Exception e) {
                                                Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
                                            }
                                        };
                                        deleteDevice.execute();
                                    } catch (Exception ex) {
                                        Toast.makeText(context, ex.getMessage(), Toast.LENGTH_LONG).show();
                                    }
                                }
                            });
                            builder.setNegativeButton(activity.getResources().getString(R.string.dialogActionNo), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            AlertDialog alert = builder.create();
                            alert.show();
                        }
                    } catch (Exception ex) {

                    }
                }
            });
            holder.txtDeviceRename.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final int position = holder.getAdapterPosition();
                    try {
                        // The row's device id and name travel as extras, together with comeFrom 1
                        // and the row position.
                        Intent intent = new Intent(activity.getApplicationContext(), DeviceRenameActivity.class);
                        intent.putExtra("comeFrom", 1);
                        intent.putExtra("deviceId", lstDeviceItems.get(position).get_deviceId());
                        intent.putExtra("deviceIdName", lstDeviceItems.get(position).getDeviceName());
                        intent.putExtra("position", position);
                        // The panel is closed and forgotten before leaving, so no stale open panel
                        // remains on return.
                        holder.llDeviceManager.setVisibility(View.GONE);
                        previousDeviceManager = null;
                        // Request code 1, which the activity receives back with the result.
                        activity.startActivityForResult(intent, 1);
                    } catch (Exception ex) {

                    }
                }
            });
        } catch (Exception ex) {

        }
    }

    /**
     * status true draws the selected style, false the plain one; both branches map the same five
     * kinds, with "tablet" using the desktop drawable. Any other kind leaves the image the holder
     * already had. A null kind throws from the switch, and onBindViewHolder's catch swallows it.
     */
    public void setHolderDeviceImage(final MyViewHolder holder, DeviceItem deviceItem, boolean status) {
        if (!status) {
            holder.leftView.setVisibility(View.INVISIBLE);
            holder.color.setBackgroundColor(Color.parseColor("#ffffff"));
            switch (deviceItem.getDeviceKind()) {
                case "all":
                    holder.devicePhoto.setImageResource(R.drawable.ic_all_passive);
                    break;
                case "mobile":
                    holder.devicePhoto.setImageResource(R.drawable.ic_phone_passive);
                    break;
                case "pc":
                    holder.devicePhoto.setImageResource(R.drawable.ic_laptop_passive);
                    break;
                case "watch":
                    holder.devicePhoto.setImageResource(R.drawable.ic_watch_passive);
                    break;
                case "tablet":
                    holder.devicePhoto.setImageResource(R.drawable.ic_desktop_passive);
                    break;
            }
        } else {
            holder.leftView.setVisibility(View.VISIBLE);
            holder.color.setBackgroundColor(Color.parseColor("#F5F5F5"));
            switch (deviceItem.getDeviceKind()) {
                case "all":
                    holder.devicePhoto.setImageResource(R.drawable.ic_all_active);
                    break;
                case "mobile":
                    holder.devicePhoto.setImageResource(R.drawable.ic_phone_active);
                    break;
                case "pc":
                    holder.devicePhoto.setImageResource(R.drawable.ic_laptop_active);
                    break;
                case "watch":
                    holder.devicePhoto.setImageResource(R.drawable.ic_watch_active);
                    break;
                case "tablet":
                    holder.devicePhoto.setImageResource(R.drawable.ic_desktop_active);
                    break;
            }
        }
    }

    @Override
    public int getItemCount() {
        return lstDeviceItems.size();
    }

    public void setSelectedIndex(int _selectedIndex) {
        // Values below -1, values above the list size and the current index are ignored. A caller
        // that wants to reload the same index must first change selectedIndex, as the delete
        // callback does.
        if (_selectedIndex <= lstDeviceItems.size() && _selectedIndex >= -1 && selectedIndex != _selectedIndex) {
            selectedIndex = _selectedIndex;
            if (_selectedIndex != -1) {
                selectedDeviceItem = lstDeviceItems.get(_selectedIndex);
            } else {
                selectedDeviceItem = null;
            }
            ((MainActivityMaterial) activity).SetDeviceClipsToFragment(_selectedIndex == -1 ? "0" : lstDeviceItems.get(selectedIndex).get_deviceId());
            ((MainActivityMaterial) activity).dwlDrawerLayout.closeDrawers();
        }
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public DeviceItem getSelectedDeviceItem() {
        return selectedDeviceItem;
    }

    /**
     * Inner class, so the constructor can apply the adapter's latoRegular font to every text
     * field.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        private LinearLayout main;
        private LinearLayout color;
        private ImageView devicePhoto;
        private TextView deviceId;
        private TextView deviceName;
        private LinearLayout llDeviceManager;
        private TextView txtDeviceDelete;
        private TextView txtDeviceRename;
        private android.view.View leftView;

        public MyViewHolder(View itemView) {
            super(itemView);
            main = (LinearLayout) itemView.findViewById(R.id.navigation_view);
            leftView = itemView.findViewById(R.id.leftView);
            color = (LinearLayout) itemView.findViewById(R.id.navigation_view_color);
            devicePhoto = (ImageView) itemView.findViewById(R.id.devicePhoto);
            deviceId = (TextView) itemView.findViewById(R.id.deviceId);
            deviceName = (TextView) itemView.findViewById(R.id.deviceName);
            deviceId.setTypeface(latoRegular);
            deviceName.setTypeface(latoRegular);

            llDeviceManager = (LinearLayout) itemView.findViewById(R.id.llDeviceManager);
            txtDeviceDelete = (TextView) itemView.findViewById(R.id.txtDeviceDelete);
            txtDeviceRename = (TextView) itemView.findViewById(R.id.txtDeviceRename);
            txtDeviceDelete.setTypeface(latoRegular);
            txtDeviceRename.setTypeface(latoRegular);
            main.setTag("0");
        }
    }
}
