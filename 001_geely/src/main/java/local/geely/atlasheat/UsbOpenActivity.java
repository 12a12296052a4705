/*
 * Asks whether to open the main AtlasActivity. Open, Cancel and back all finish this activity, so
 * it never stays in the task.
 */
package local.geely.atlasheat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

public final class UsbOpenActivity extends Activity {
    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        new AlertDialog.Builder(this).setTitle("Открыть Geely Custom?")
                .setPositiveButton("Открыть", (d, w) -> {
                    Intent intent = Intent.makeMainActivity(new ComponentName(this, AtlasActivity.class));
                    // CLEAR_TOP with SINGLE_TOP reuses an AtlasActivity already on top of its task
                    // instead of stacking a new one.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                    finish();
                })
                .setNegativeButton("Отмена", (d, w) -> finish())
                .setOnCancelListener(d -> finish())
                .show();
    }
}
