/*
 * Defines an activity with no members of its own; everything it does comes from BaseActivity.
 */
package com.eltavo.tintinapp.activity;

public class MemberEpayInfoActivity extends BaseActivity{

}
