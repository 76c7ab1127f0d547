package cn.galleren.spirit_h5;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.jalmero.spirit.License;
import com.jalmero.spirit.SpiritException;

import java.io.IOException;

/**
 * Asks for the site and its key and registers a site licence for them. On success the licensed
 * home page can load, and MainActivity is told so; on failure the reason is shown and the screen
 * stays.
 */
public class SetIndex extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_index);

        findViewById(R.id.btn_register).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                register(((EditText) findViewById(R.id.site_name)).getText().toString(),
                        ((EditText) findViewById(R.id.site_key)).getText().toString());
            }
        });
    }

    private void register(final String siteName, final String key) {
        // The licence server is asked off the UI thread; the answer is shown on it.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                try {
                    License.register(SetIndex.this, siteName, key);
                    return null;
                } catch (SpiritException | IOException e) {
                    e.printStackTrace();
                    return e.getMessage() != null ? e.getMessage() : getString(R.string.TPL_NO_LICENSE);
                }
            }

            @Override
            protected void onPostExecute(String error) {
                if (error == null) {
                    setResult(RESULT_OK);
                    finish();
                } else {
                    Toast.makeText(SetIndex.this, error, Toast.LENGTH_SHORT).show();
                }
            }
        }.execute();
    }
}
