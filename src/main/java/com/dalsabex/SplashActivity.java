/*
 * Shows an optional fade-in slideshow of up to five splash images, then asks for any ungranted
 * dangerous permissions, then starts the game activity named in this activity's manifest meta-data
 * and finishes. startSplashAnimation either plays the slideshow, whose end triggers
 * requestPermissionsIfNeeded, or calls that method at once when no images exist. When permissions
 * are missing, the system answers through onRequestPermissionsResult, which launches the game
 * whether or not anything was granted.
 */
package com.dalsabex;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.Toast;

import com.dalsabex.utils.ResourceUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SplashActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceUtils.getLayoutId(this,"rh_splash_layout"));
        startSplashAnimation();
    }

    private void startSplashAnimation() {
        final List<Integer> drawableIds = new ArrayList<>();
        // Frames are looked up by name with suffixes 0 to 4, and the first missing name, where
        // getDrawableId returns 0, ends the list. A gap such as a missing suffix 1 therefore hides
        // suffixes 2 to 4.
        for (int i = 0; i < 5; i++) {
            int id = ResourceUtils.getDrawableId(this,"rh_splash_" + i);
            if(id == 0)
                break;
            drawableIds.add(id);
        }

        AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
        animation.setRepeatMode(Animation.RESTART);
        animation.setFillAfter(true);
        if(drawableIds.size()==0){
            animation.setRepeatCount(0);
            requestPermissionsIfNeeded(this);
        }else{
            // There is one 2-second fade per frame, because the repeat count is frames minus one.
            // Three frames give repeat count 2, three passes, about 6 seconds, and frames 0, 1 and
            // 2 shown in turn.
            animation.setRepeatCount(drawableIds.size()-1);
            animation.setDuration(2000);

            final ImageView splash_img = (ImageView) findViewById(ResourceUtils.getId(this,"rh_splash_img"));

            animation.setAnimationListener(new Animation.AnimationListener() {
                // Index of the frame now shown; it advances once per repeat, and the bound check
                // below keeps it from reading past the list.
                int frameIndex = 0;
                @Override
                public void onAnimationStart(Animation animation) {
                    if (drawableIds.size() > 0)
                        splash_img.setImageResource(drawableIds.get(0));
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Runs once, after the last pass, so permissions are asked only after the
                    // whole slideshow has played.
                    requestPermissionsIfNeeded(SplashActivity.this);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                    frameIndex++;
                    if (frameIndex < drawableIds.size()) {
                        splash_img.setImageResource(drawableIds.get(frameIndex));
                    }

                }
            });
            splash_img.startAnimation(animation);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.d("DalsaBex.SplashActivity", "onRequestPermissionResult");
        // Only the answer to the request made in requestPermissionsIfNeeded, which uses the same
        // code 123, is handled; other codes are ignored.
        if (requestCode == 123) {
            try {
                if(grantResults.length>0) {
                    for (int i=0; i<grantResults.length; i++) {
                        if(grantResults[i] == PackageManager.PERMISSION_DENIED) {
                            Log.d("DalsaBex.SplashActivity", "denied " + permissions[i]);
                            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) {
                                /// 用户选中了"不再提醒"或"永不开启".
                                Log.d("DalsaBex.SplashActivity", "always denied " + permissions[i]);
                            }
                        }
                    }
                }
                // Reached whether permissions were granted or denied. If anything above throws,
                // the catch skips the launch and the splash stays open.
                launchGameActivity();

            } catch (Exception e) {
                Log.d("DalsaBex.SplashActivity", "onRequestPermissionResult Exception:"+e.getMessage());
                e.printStackTrace();
            }
        }
    }

    private void launchGameActivity() {
        try {
            // The class name comes from the RH_GAME_ACTIVITY meta-data on this activity's manifest
            // entry. A missing bundle or key, or a name that resolves to no class, lands in the
            // catch and shows the toast.
            Bundle bundle = getPackageManager().getActivityInfo(getComponentName(),
                    PackageManager.GET_META_DATA).metaData;
            String gameClsName = bundle.getString("RH_GAME_ACTIVITY");
            Class<?> clazz = Class.forName(gameClsName);
            startActivity(new Intent(SplashActivity.this, clazz));

        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), "游戏界面没有配置或配置错误",Toast.LENGTH_SHORT ).show();
            e.printStackTrace();
        }
        // Runs after success and failure alike, so the splash is removed in both cases.
        finish();
    }

    /**
     * Checks each manifest dangerous permission against the current grants and requests only the
     * missing ones in one batch. When all are granted no result callback will come, so the game is
     * launched here instead.
     */
    private void requestPermissionsIfNeeded(Activity activity) {
        String[] manifestDangerousPermissions = getManifestDangerousPermissions(activity);
        Log.d("DalsaBex.SplashActivity", "manifestDangerousPermissions=" + Arrays.asList(manifestDangerousPermissions));
        List<String> needRequestPermission = new ArrayList<>();
        for (String permission : manifestDangerousPermissions) {
            if (ActivityCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                needRequestPermission.add(permission);
            }
        }
        Log.d("DalsaBex.SplashActivity", "needRequestPermission=" + needRequestPermission.toString());
        if (needRequestPermission.isEmpty()) {
            launchGameActivity();
        } else {
            ActivityCompat.requestPermissions(activity, needRequestPermission.toArray(new String[0]), 123);
        }
    }

    /**
     * Collects requested permissions whose protection level carries the dangerous flag. A
     * permission the system does not know makes getPermissionInfo throw, and only that permission
     * is skipped.
     */
    private String[] getManifestDangerousPermissions(Context context) {
        List<String> permissionList = new ArrayList<>();
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(),PackageManager.GET_PERMISSIONS);
            String[] requestedPermissions = packageInfo.requestedPermissions;
            if (requestedPermissions != null) {
                for (String permission : requestedPermissions){
                    PermissionInfo permissionInfo = null;
                    try {
                        permissionInfo = context.getPackageManager().getPermissionInfo(permission, PackageManager.GET_META_DATA);
                    } catch (Exception exception){
                        exception.printStackTrace();
                    }
                    // The level is masked before comparing because protectionLevel can combine the
                    // base level with extra flag bits.
                    if (permissionInfo != null && ((permissionInfo.protectionLevel & PermissionInfo.PROTECTION_DANGEROUS) == PermissionInfo.PROTECTION_DANGEROUS)) {
                        permissionList.add(permission);
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // No dangerous permission declared: fall back to storage and phone state
        if (permissionList.isEmpty()) {
            return  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_PHONE_STATE};
        } else {
            return permissionList.toArray(new String[0]);
        }
    }

}
