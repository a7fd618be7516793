/*
 * Empty subclass that inherits all its behaviour from EntryActivity unchanged.
 */
package org.tordanor.yzc.wxapi;

public class WXEntryActivity extends EntryActivity {
}
