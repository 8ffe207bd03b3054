/*
 * Hosts three fragments in one container and shows one at a time, hiding the previous one and
 * showing the chosen one. It also ties Bluetooth advertising to the foreground lifecycle. The
 * intent's "type" extra reaches every fragment as an argument, and the fragments call back through
 * select() to switch pages. Advertising starts in onPostResume. In onPause the main page's lamp is
 * reset, the Bluetooth status is reset, all sounds stop and advertising stops.
 */
package com.welvirix.app;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MotionEvent;

import com.welvirix.app.fragment.MainFragment;
import com.welvirix.app.fragment.OnSelectFragmentListener;
import com.welvirix.app.fragment.SensorFragment;
import com.welvirix.app.fragment.VoiceFragment;
import com.welvirix.app.utils.BluetoothData;
import com.welvirix.app.utils.SoundPoolUtil;

import java.util.ArrayList;

public class MainActivity extends AppCompatActivity  implements OnSelectFragmentListener {
    /**
     * Read from the intent extra "type" and put into the one Bundle that all three fragments
     * receive as arguments.
     */
    private String type;
    /**
     * Index in fragmentList of the fragment now shown; it starts at 0, so the first
     * selectFragment(0) hides and then shows the same fragment, and show wins because it comes
     * later in the transaction.
     */
    private int lastIndex;
    /**
     * Order is fixed by initFragment: 0 main, 1 voice, 2 sensor; positions passed to select()
     * index this list, so a value outside 0..2 throws from get().
     */
    private ArrayList<Fragment> fragmentList;
    private static final String TAG = "MainActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Fragments restored from the saved state would lie under the new ones that initFragment
        // adds, without their listeners, so the saved state is not handed on.
        super.onCreate(null);
        Log.i(TAG, "onCreate 执行");
        setContentView(R.layout.activity_main);
        type = getIntent().getStringExtra("type");
        // Must run before selectFragment, which reads fragmentList.
        initFragment();
        selectFragment(0);
        // The returned instance is not kept; the call only makes sure the shared sound helper
        // exists before any fragment uses it.
        SoundPoolUtil.getInstance(this);
    }
    private void initFragment() {
        fragmentList = new ArrayList<>();
        Bundle bundle = new Bundle();
        bundle.putString("type", type);
        MainFragment mainFragment = new MainFragment();
        VoiceFragment voiceFragment = new VoiceFragment();
        SensorFragment sensorFragment = new SensorFragment();
        // Listeners are set before the fragments are added, so their page-switch buttons work as
        // soon as they are shown.
        mainFragment.setOnSelectFragmentListener(this);
        voiceFragment.setOnSelectFragmentListener(this);
        sensorFragment.setOnSelectFragmentListener(this);
        // The same Bundle instance goes to all three fragments.
        mainFragment.setArguments(bundle);
        voiceFragment.setArguments(bundle);
        sensorFragment.setArguments(bundle);
        fragmentList.add(mainFragment);
        fragmentList.add(voiceFragment);
        fragmentList.add(sensorFragment);
    }


    //展示当前的Fragment
    private void selectFragment(int position) {
        //1.得到FragmentManager
        FragmentManager fm = getFragmentManager();
        //2.开启事务
        FragmentTransaction ft = fm.beginTransaction();
        //3.获取当前的Fragment
        Fragment currentFragment = fragmentList.get(position);
        // Read before lastIndex is overwritten on the next line, so this is still the fragment
        // being hidden.
        Fragment lastFragment = fragmentList.get(lastIndex);
        //保存当前的位置
        lastIndex = position;
        //4.隐藏上一个页面
        ft.hide(lastFragment);
        //判断是否添加过
        if (!currentFragment.isAdded()) {
            //5.添加Fragment
            fm.beginTransaction().remove(currentFragment).commit();
            // A fragment is added only the first time it is chosen; later switches only hide and
            // show, so its view and fields survive between switches.
            ft.add(R.id.fl_content, currentFragment);
        }
        //6.展示Fragment
        ft.show(currentFragment);
        //7.提交事务
        ft.commitAllowingStateLoss();
    }

    @Override
    public void select(int position) {
        // Fragments call this with 1 or 2 to open voice or sensor.
        selectFragment(position);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Status is reinitialised before advertising starts; onPause undoes both with resetStatus
        // and stopAdvertise.
        BluetoothData.initializeStatus(this);
        BluetoothData.startAdvertise();
    }

    @Override
    protected void onStop() {
        Log.i(TAG, "onStop 执行");
        super.onStop();
    }

    @Override
    protected void onPause() {
        Log.i(TAG, "opPause 执行");
        // lastIndex still points at the visible fragment; only the main page has its lamp flag and
        // icon reset here.
        Fragment currentFragment = fragmentList.get(lastIndex);
        if (currentFragment instanceof MainFragment) {
            MainFragment fragment = (MainFragment) currentFragment;
            fragment.setDefaultStatus();
        }
        // Bluetooth status is reset and all sounds stop before advertising stops, and all of this
        // happens before super.onPause().
        BluetoothData.resetStatus();
        SoundPoolUtil.getInstance(this).stopAllSound();
        BluetoothData.stopAdvertise();
        super.onPause();
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
	     return super.onTouchEvent(event);
	}
}
