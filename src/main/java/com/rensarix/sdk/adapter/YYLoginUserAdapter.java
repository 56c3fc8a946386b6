/*
 * Supplies rows for the saved-account list: each row inflates the given layout and copies strings
 * from a map into its text views, pairing keys in the flag array with view ids in the ids array by
 * index. A delete button in the row removes the account from storage and from the backing list,
 * and resets the login screen when the deleted name is the current user.
 */
package com.rensarix.sdk.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.rensarix.sdk.Util.ResId;
import com.rensarix.sdk.Util.YYUserData;
import com.rensarix.sdk.Util.YYUtil;
import com.rensarix.sdk.fragment.LoginViewFragment;

import java.util.List;
import java.util.Map;

//支持显示layout中特定数量的控件
public class YYLoginUserAdapter extends BaseAdapter
{
    private Context m_context;
    private LayoutInflater m_inflater;
    private List<Map<String, Object>> m_list;
    
    //自定义布局
    private int m_layoutID;  
    private String [] m_flag;
    private int [] m_itemIDs;
    
    public YYLoginUserAdapter(Context context, List<Map<String, Object>> list, int layoutID, String [] flag, int [] itemIDs)
    {
        m_context = context;
        m_inflater = LayoutInflater.from(context);
        m_list = list;
        m_layoutID = layoutID;
        m_flag = flag;
        m_itemIDs = itemIDs;
    }
 
    @Override
    public int getCount() {
        return m_list.size();
    }
 
    @Override
    public Object getItem(int position) {
        return null;
    }
 
    @Override
    public long getItemId(int position) {
        return 0;
    }
 
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // convertView is ignored, so every call inflates a fresh row with no parent.
        View v = m_inflater.inflate(m_layoutID, null);
        final Map<String, Object> map = m_list.get(position);

        final int nFlagSize = m_flag.length;
        for (int nIndex = 0; nIndex < nFlagSize; ++nIndex)
        {
            // m_itemIDs must be at least as long as m_flag; views that are not TextViews are
            // skipped.
            final View vFind = v.findViewById(m_itemIDs[nIndex]);
            if (vFind instanceof TextView)
            {
                TextView tvc  = (TextView) vFind;
                // Each mapped value must be a String or null, or the cast throws.
                tvc.setText((String)map.get(m_flag[nIndex]));
            }
        }
        
        {
        	int rid = ResId.getResId("id", "rensarix_login_list_dele");
        	View vf = v.findViewById(rid);
        	if(vf != null)
            {
            	vf.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View view) {
						String strName = String.valueOf(m_list.get(position).get("rensarix_login_list_user_name"));
						YYUtil.getInstance().deleteUserData(m_context, strName);
						// Removing by the captured position works because notifyDataSetChanged
						// rebuilds every row, so later clicks use the new positions.
						m_list.remove(position);
						YYLoginUserAdapter.this.notifyDataSetChanged();
						if(YYUserData.s_curUserName.equals(strName) && null != LoginViewFragment.s_loginFragment)
						{
							LoginViewFragment.s_loginFragment.resetUser();
						}
					}
				});
            }
        }
        return v;
    }
 
}
