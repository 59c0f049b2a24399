/*
 * Serializable callback that receives the first and last dates of a chosen range.
 */
package io.dravitra.u470584465854a929095.dialogs.fragments;

import java.io.Serializable;
import java.util.Date;

public interface CalendarCallback extends Serializable{

    void onValidDate(final Date startDate, final Date endDate);

}
