/*
 * Shows a full-screen Compose view with the icon and name of the app whose package comes in the
 * EXTRA_PACKAGE_NAME extra. Both lookups go through one AppInfoRepository, which ServiceResolver
 * fetches on the first getValue call. Back presses do nothing, so the screen stays up until a new
 * intent arrives, which shows a short toast and finishes the activity.
 */
package in.miriren.tvusage.blocked;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.widget.Toast;

import androidx.activity.compose.ComponentActivityKt;
import androidx.appcompat.app.AppCompatActivity;
import androidx.compose.runtime.internal.ComposableLambdaKt;
import androidx.compose.ui.graphics.painter.Painter;
import androidx.core.graphics.drawable.DrawableKt;

import blockedscreen.BlockedAppScreenKt;

import in.miriren.tvusage.R;
import in.miriren.tvusage.repo.AppInfoRepository;

import java.util.Objects;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function2;

public final class BlockedAppActivity extends AppCompatActivity {
    /**
     * The Koin lookup waits for the first getValue call in onCreate instead of running at
     * construction.
     */
    public final Lazy<AppInfoRepository> appInfoLazy = LazyKt.lazy(new ServiceResolver(this));

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String packageName = getIntent().getStringExtra("EXTRA_PACKAGE_NAME");
        // A launch without the extra throws a NullPointerException here, before any UI is set.
        Objects.requireNonNull(packageName);
        Drawable drawable = appInfoLazy.getValue().getAppIcon(packageName);
        // A null icon from the repository fails here as well.
        Objects.requireNonNull(drawable);
        // Draws the drawable into a bitmap of its own intrinsic size, so a 96 by 96 icon gives a
        // 96 by 96 bitmap, then wraps it as a Painter.
        Painter iconPainter = BlockedAppScreenKt.bitmapPainter(
                DrawableKt.toBitmap(drawable, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), null));
        String appName = appInfoLazy.getValue().getAppName(packageName);
        BlockedAppContent content = new BlockedAppContent(iconPainter, appName);
        // Wraps the content so Compose can call BlockedAppContent.invoke with its Composer and
        // change flags.
        Function2 composable = (Function2) ComposableLambdaKt.composableLambdaInstance(-1866313366, true, content);
        ComponentActivityKt.setContent(this, null, composable);
    }

    /**
     * The empty body does not call super, so the default back handling never runs.
     */
    @Override
    public final void onBackPressed() {
        // Gobble back presses.
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Runs when this instance receives another intent; it does not rebind to the new package.
        Toast.makeText(getApplicationContext(), R.string.locking_screen, Toast.LENGTH_SHORT).show();
        finish();
    }
}
