package com.zenlevio.im.ui.home;

/**
 * The hospital hub's "通知" tile: the same notice list of the hospital (extras orgId, name) as NotifyDetailActivity.
 */
public class NotifyHospitalDetailActivity extends NotifyDetailActivity {
}
