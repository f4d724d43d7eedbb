package in.miriren.tvusage.blocked;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import appinfo.AppInfoRepository;

import cc.c_2;
import cc.d_2;

import h1.b0_2;

import in.miriren.tvusage.R;

import java.util.Objects;

import m0.b_2;

import w0.x_2;

public final class BlockedAppActivity extends AppCompatActivity {
    public final c_2 appInfoLazy = d_2.y(1, new ServiceResolver(this));

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without EXTRA_PACKAGE_NAME in the launch intent, onCreate throws here before any content
        // is set.
        String packageName = getIntent().getStringExtra("EXTRA_PACKAGE_NAME");
        Objects.requireNonNull(packageName);
        Drawable drawable = ((AppInfoRepository) appInfoLazy.getValue()).getAppIcon(packageName);
        // If the package's icon can't be loaded, creation also fails with a NullPointerException.
        Objects.requireNonNull(drawable);
        x_2 iconPainter = w0.e_2.b(b0_2.z(drawable));
        String appName = ((AppInfoRepository) appInfoLazy.getValue()).getApplicationName(packageName);
        BlockedAppContent content = new BlockedAppContent(iconPainter, appName);
        b_2 composable = new b_2(-1866313366, true);
        composable.e(content);
        b.a_2.a(this, composable);
    }

    /**
     * Back presses are swallowed so the back key can't dismiss this screen.
     */
    @Override
    public final void onBackPressed() {
        // Gobble back presses.
    }

    /**
     * A new intent shows the locking-screen toast and closes this instance instead of rendering it
     * again.
     */
    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Toast.makeText(getApplicationContext(), R.string.locking_screen, Toast.LENGTH_SHORT).show();
        finish();
    }
}
