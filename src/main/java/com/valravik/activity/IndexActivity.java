/*
 * Home screen built on BasicMenuActivity that forwards its lifecycle to IndexFirstPanel and routes
 * menu and top-bar actions by currentIndex. The first submenu button focuses the panel, and the
 * second to fifth buttons switch to view 2 and open NewLoginActivity. A version check runs once on
 * the first resume, and an empty history stack exits the application.
 */
package com.valravik.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import com.valravik.utils.UpdateVersionUtils;

public class IndexActivity extends BasicMenuActivity{
	/**
	 * The flag lives on the instance, so a recreated activity runs the version check again.
	 */
	private boolean isFirstResume = true;

    /**
     * 初始化数据
     * @param savedInstanceState 状态信息
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IndexFirstPanel.onCreate(this, savedInstanceState);
    }

    /**
     * 当Activity可视时使用此方法
     */
    @Override
    protected void onStart() {
        // The panel is started before the superclass and stopped before it in onStop.
        IndexFirstPanel.onStart(this);
        super.onStart();
    }

    /**
     * 当Activity不可视时使用此方法
     */
    @Override
    protected void onStop() {
        IndexFirstPanel.onStop(this);
        super.onStop();
    }

    protected void onFirstResume() {
        UpdateVersionUtils.checkVersion(this);
    }
    /**
     * 当Activity获取焦点时使用此方法
     */
    @Override
    protected void onResume() {
        super.onResume();
        if(isFirstResume){
            isFirstResume = false;
            onFirstResume();
        }
        // Only view 2 forwards resume to the panel; all other views need nothing here.
        switch(currentIndex){
            case 2:
                IndexFirstPanel.onResume(this);
                break;
            default:
                break;
        }
    }
    @Override
    public boolean onContextItemSelected(MenuItem item){
        // Every context item is reported as handled without any action being taken.
        switch(currentIndex){
            default:
                return true;
        }
    }

    /**
     * 二级菜单第二个按钮的响应方法
     */
    @Override
    protected void onSecondButtonClick() {
        toNewLoginActivity();
    }

    /**
     * 二级菜单第一个按钮的响应方法
     */
    @Override
    protected void onFirstButtonClick() {
        IndexFirstPanel.onFocus(this);
    }

    /**
     * 二级菜单第三个按钮的响应方法
     */
    @Override
    protected void onThreeButtonClick() {
        toNewLoginActivity();
    }

    /**
     * 当Activity销毁时使用此方法
     */
    @Override
    protected void onDestroy() {
        IndexFirstPanel.onDestroy(this);
        super.onDestroy();
    }

    /**
     * 二级菜单第四个按钮的响应方法
     */
    @Override
    protected void onFourButtonClick() {
        toNewLoginActivity();
    }
    /**
     * 二级菜单第五个按钮的响应方法
     */
    @Override
    protected void onFiveButtonClick() {
        toNewLoginActivity();
    }
    /**
     * 顶栏搜索按钮监听器响应方法
     */
    @Override
    protected void onTopBarSearchButtonClicked() {
        switch(currentIndex){
            case 2:
                IndexFirstPanel.onTopBarRightButtonClicked();
                break;
            default:
                break;
        }
    }
    @Override
    protected void onTopBarReturnButtonClicked() {
        // In view 1 the return button does nothing, view 2 hands it to the panel, and every other
        // view uses the superclass behaviour.
        switch(currentIndex){
            case 1:
                break;
            case 2:
                IndexFirstPanel.onTopBarLeftButtonClicked();
                break;
            default:
                super.onTopBarReturnButtonClicked();
                break;
        }
    }
    /**
     * 当历史堆栈空时调用此方法
     */
    @Override
    protected void onHistoryStackEmpty() {
        exitApplication();
    }
    /**
     * Switches to view 2 through toView before opening NewLoginActivity.
     */
    private void toNewLoginActivity(){
        toView(2, false);
        Intent intent = new Intent();
        intent.setClass(this, NewLoginActivity.class);
        startActivity(intent);
    }
}
