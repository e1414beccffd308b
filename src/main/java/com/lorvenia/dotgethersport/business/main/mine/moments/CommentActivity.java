/*
 * Lets the user write a comment on one moment and post it to the server. The moment id comes from
 * the launching intent, and initViews wires the back button, the submit button and the input area
 * to onClick. Submit runs submitComment, which rejects empty text and then calls sendComment. On a
 * 200 reply, sendComment posts a CommentSubmittedEvent on the default EventBus and closes the
 * screen.
 */
package com.lorvenia.dotgethersport.business.main.mine.moments;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvenia.dotgethersport.R;
import com.lorvenia.dotgethersport.util.HttpClient;
import com.lorvenia.dotgethersport.util.JsonUtils;
import com.lorvenia.dotgethersport.util.Logger;
import com.lorvenia.dotgethersport.support.event.CommentSubmittedEvent;
import com.lorvenia.dotgethersport.support.base.BaseActivity;
import com.lorvenia.dotgethersport.view.ImageTextView;

import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentActivity extends BaseActivity {

    /**
     * Taken from the intent extra "id" and joined into the request path as is, with no encoding or
     * check.
     */
    private String momentId;
    private EditText contentInput;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_comment;
    }

    @Override
    protected void initViews() {
        ImageTextView back = (ImageTextView) findViewById(R.id.itv_comment_back);
        TextView submit = (TextView) findViewById(R.id.tv_comment_submit);
        LinearLayout editContainer = (LinearLayout) findViewById(R.id.ll_comment_content_container);
        contentInput = (EditText) findViewById(R.id.edt_comment_content);

        back.setOnClickListener(this);
        submit.setOnClickListener(this);
        // A tap anywhere in the container, not only on the edit box, reaches the case in onClick
        // that focuses the box and opens the keyboard.
        editContainer.setOnClickListener(this);

    }

    @Override
    protected void handleIntent(Intent intent) {
        momentId = intent.getStringExtra("id");
    }

    @Override
    protected void initData() {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.itv_comment_back:
                finish();
                break;
            case R.id.tv_comment_submit:
                submitComment();
                break;
            case R.id.ll_comment_content_container:
                // The focusable flags are set before requestFocus because a view that cannot take
                // focus ignores requestFocus. showSoftInput is then called for that box.
                contentInput.setFocusable(true);
                contentInput.setFocusableInTouchMode(true);
                contentInput.requestFocus();
                InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.showSoftInput(contentInput, 0);
                break;

        }
    }

    private void submitComment() {
        // TextUtils.isEmpty rejects only zero-length text, so input made only of spaces is still
        // sent.
        if (TextUtils.isEmpty(contentInput.getText().toString())) {
            Toast.makeText(this, "评论不能为空", Toast.LENGTH_SHORT).show();
            return;
        }

        sendComment();
    }

    private void sendComment() {
        String url = "https://api.service.example/api/v1/moment/moments/" + momentId + "/comment";

        JSONObject body = new JSONObject();
        try {
            // The body has a single key, content, which holds the text exactly as typed.
            body.put("content", contentInput.getText().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        HttpClient.post(url, body.toString(), new HttpClient.HttpCallback() {
            @Override
            public void onError(int errorCode, final String errorMsg) {
                Logger.log(errorMsg);
                // The error text is parsed as a JSON map, and its detail field becomes the toast
                // text. A missing or empty detail gives a toast with an empty message.
                final HashMap<String, String> result = JsonUtils.parseMap(errorMsg);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String detail = result.get("detail");
                        if (TextUtils.isEmpty(detail)) detail = "";

                        Toast.makeText(CommentActivity.this, detail, Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(int responseCode, String responseMsg) {
                Logger.log(responseMsg);
                // Only status 200 counts as success. Any other code that reaches onResponse is
                // only logged, and the screen stays open with the text kept.
                if (responseCode == 200) {
                    EventBus.getDefault().post(new CommentSubmittedEvent());
                    finish();
                }
            }
        });

    }
}
