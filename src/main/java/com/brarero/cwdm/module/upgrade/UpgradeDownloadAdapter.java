/*
 * Feeds a list of FirmwareInfo rows to a list view, each showing a check box, name, release log
 * and one button. A row's isCheck flag drives both the check box and the button: checked rows
 * label it upgrade and report clicks through ClickCallBack.upgrade, others label it download and
 * call downloadFile, both with the row position. The list is stored as passed, not copied.
 */
package com.brarero.cwdm.module.upgrade;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.brarero.cwdm.R;
import com.brarero.cwdm.model.FirmwareInfo;

import java.util.List;

public class UpgradeDownloadAdapter extends BaseAdapter {

    private List<FirmwareInfo> dataList;
    private ClickCallBack callBack;
    private Context context;


    public UpgradeDownloadAdapter(Context context, List<FirmwareInfo> dataList, ClickCallBack callBack) {
        this.callBack = callBack;
        this.context = context;
        this.dataList = dataList;
    }

    @Override
    public int getCount() {

        return dataList.size();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        if (convertView == null) {
            // Rows are inflated once and then recycled, so every field below is rewritten on each
            // call to clear values left from the row shown before; the log text also turns literal
            // backslash-n pairs into real line breaks.
            convertView = LayoutInflater.from(context).inflate(R.layout.item_firmware_download, null);
        }

        ((CheckBox)convertView.findViewById(R.id.cb_checkbook)).setChecked(dataList.get(position).isCheck());
        ((TextView)convertView.findViewById(R.id.tv_name)).setText(dataList.get(position).getName());
        ((TextView)convertView.findViewById(R.id.tv_log)).setText(dataList.get(position).getLog().replace("\\n", "\n"));
        Button button = convertView.findViewById(R.id.btn_download);
        if (dataList.get(position).isCheck()) {
            button.setText(context.getResources().getString(R.string.upgrade));
        } else {
            button.setText(context.getResources().getString(R.string.title_download));
        }
        // The listener is replaced on each bind and reads isCheck at click time, so a flag changed
        // after binding decides the action.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (dataList.get(position).isCheck()) {
                    callBack.upgrade(position);
                } else {
                    callBack.downloadFile(position);
                }
            }
        });
        return convertView;
    }

    /**
     * Both methods receive the adapter position, an index into the list given to the constructor.
     */
    public interface ClickCallBack {
        public void upgrade(int position);

        public void downloadFile(int position);

    }
}
