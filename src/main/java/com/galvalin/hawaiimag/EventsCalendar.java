package com.galvalin.hawaiimag;

/**
 * The events screen under the name the library's menu looks up for its "Events" item.
 */
public class EventsCalendar extends EventsFeedsActivity {
}
