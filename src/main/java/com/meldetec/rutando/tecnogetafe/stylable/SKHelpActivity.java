/*
 * Help screen for this app variant, using BaseHelpActivity's behavior unchanged.
 */
package com.meldetec.rutando.tecnogetafe.stylable;

import common.BaseHelpActivity;

public class SKHelpActivity extends BaseHelpActivity
{
}
