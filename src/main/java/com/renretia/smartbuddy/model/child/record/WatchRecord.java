package com.renretia.smartbuddy.model.child.record;

/**
 * A watch record handed back to the watch when it is restored after an interrupted update. The
 * restore command is built from it by the packet factory; callers only pass it through.
 */
public class WatchRecord {
}
