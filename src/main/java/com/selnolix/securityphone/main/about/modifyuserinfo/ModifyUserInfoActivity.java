/*
 * Lets the user edit their nickname. The field starts with the stored nickname, and each text
 * change enables the finish button and shows the clear icon only while the field is non-empty.
 * Finish checks the text with Util.isLetterDigitOrChinese and passes it to the presenter. The
 * presenter later calls updateSuccess, which stores the name locally and closes the screen.
 */
package com.selnolix.securityphone.main.about.modifyuserinfo;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.selnolix.securityphone.R;
import com.selnolix.securityphone.base.BaseActivity;
import com.selnolix.securityphone.support.ExtensionsKt;
import com.selnolix.securityphone.support.UserPreference;
import com.selnolix.securityphone.utils.UMEventStatistics;
import com.selnolix.securityphone.utils.Util;

public class ModifyUserInfoActivity extends BaseActivity implements ModifyView, TextWatcher {
    private static final String TAG = "ModifyUserInfoActivity";
    private ModifyPresenter modifyPresenter;
    private EditText etUserNick;
    private Button btnModifyFinish;
    private ImageView icClear;
    /**
     * The name last sent to the presenter; updateSuccess stores this value, not whatever the field
     * holds when the reply arrives.
     */
    private String nickName ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_user_info);
        etUserNick = findViewById(R.id.et_user_nick);
        btnModifyFinish = findViewById(R.id.btn_modify_finish);
        icClear = findViewById(R.id.ic_clear);
        etUserNick.addTextChangedListener(this);
        btnModifyFinish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any text that fails isLetterDigitOrChinese gets the same toast as a null text,
                // and no request is sent; onTextChanged also disables this button whenever the
                // field becomes empty.
                if (etUserNick.getText() != null) {
                    nickName = etUserNick.getText().toString();
                    if (Util.isLetterDigitOrChinese(nickName)){
                        modifyPresenter.modifyUserNickName(nickName);
                    }else {
                        toast(getString(R.string.modify_need_name));
                    }
                } else {
                    toast(getString(R.string.modify_need_name));
                }
            }
        });
        // Assigned during onCreate, before any click can be delivered, so the click listener above
        // always finds it set.
        modifyPresenter = new ModifyPresenter.ModifyPresenterImpl(this, getLifecycle());

        icClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                etUserNick.getText().clear();
            }
        });
        // Appended after the text watcher was added, so a non-empty stored name runs onTextChanged
        // and sets the button and clear icon to match.
        etUserNick.append(UserPreference.INSTANCE.getNickName());

        etUserNick.postDelayed(()-> ExtensionsKt.showKeyboard(etUserNick),500);
    }

    @Override
    public void updateSuccess() {
        UMEventStatistics.event(this, "user_nick_edit");
        // Saves the submitted name only after the server has accepted it.
        UserPreference.INSTANCE.setNickName(nickName);
        toast(getString(R.string.modify_success));
        finish();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        Log.d(TAG,"beforeTextChanged string:"+s);
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        Log.d(TAG,"onTextChanged string:"+s+count);
        if (s.length() == 0){
            btnModifyFinish.setEnabled(false);
            icClear.setVisibility(View.INVISIBLE);
        }else {
            btnModifyFinish.setEnabled(true);
            icClear.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void afterTextChanged(Editable s) {
        Log.d(TAG,"afterTextChanged string:"+s);
    }
}
