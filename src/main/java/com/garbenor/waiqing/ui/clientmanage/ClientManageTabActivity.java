package com.garbenor.waiqing.ui.clientmanage;

import com.garbenor.waiqing.activity.PerspectiveTab2Activity;

public class ClientManageTabActivity extends PerspectiveTab2Activity{

}
