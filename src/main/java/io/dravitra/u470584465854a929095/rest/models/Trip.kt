/*
 * A trip model that opens its own screen, posts text to the trip wall, and turns its nullable
 * fields into display strings using string and color resources. Most formatters treat a missing
 * count as zero. The two-date helper returns null unless both dates are set.
 */
package io.dravitra.u470584465854a929095.rest.models

import android.content.Context
import android.content.Intent
import android.net.Uri

import io.dravitra.u470584465854a929095.R
import io.dravitra.u470584465854a929095.activities.TripActivity
import io.dravitra.u470584465854a929095.extensions.prepareAsync
import io.dravitra.u470584465854a929095.rest.Backend
import io.dravitra.u470584465854a929095.utils.TimeConverter

import java.util.Date

import rx.Observable

class Trip(
        var name:String?,
        var description:String?,
        var startDate:Date?,
        var endDate:Date?,
        val startLocation: SimpleLocation?,
        val endLocation: SimpleLocation?,
        var contributors:List<Long>?,
        val steps:Int?,
        val status: TripStatus?) : Base(), WallTextable {

    /**
     * Posts under the trip's id rather than a parsed string id.
     */
    override fun postWallText(backend: Backend, message: TextWallMessage): Observable<Feed> {
        return backend.tripWallMessage.post(id, message).prepareAsync()
    }

    /**
     * TripActivity receives the trip's id under the TripActivity.ID extra.
     */
    override fun onClick(context: Context) {
        val intent = Intent(context, TripActivity::class.java)
        intent.putExtra(TripActivity.ID, id)
        context.startActivity(intent)
    }

    fun goToClone(context: Context){

    }

    fun getTripURL(context: Context): Uri? {
        return null
    }


    /**
     * A null status falls to the else branch and shows the unknown text. For example,
     * IN_LESS_THAN_THREE_DAYS joins the in_less_than text, " 3 " and the days text.
     */
    fun getTripStatusStr(context: Context): String {
        return when (this.status){
            TripStatus.UNKNOWN -> context.getString(R.string._unknown)
            TripStatus.NOT_READY -> context.getString(R.string.creation_in_progress)
            TripStatus.FINISH -> context.getString(R.string._finished)
            TripStatus.IN_PROGRESS -> context.getString(R.string.in_progress)
            TripStatus.IN_LESS_THAN_ONE_DAY -> context.getString(R.string.in_less_than)+" 1 "+
                    context.getString(R.string.day)
            TripStatus.IN_LESS_THAN_THREE_DAYS -> context.getString(R.string.in_less_than)+" 3 "+
                    context.getString(R.string.days)
            TripStatus.IN_LESS_THAN_ONE_WEEK -> context.getString(R.string.in_less_than)+" 1 "+
                    context.getString(R.string.week)
            TripStatus.IN_LESS_THAN_TWO_WEEKS -> context.getString(R.string.in_less_than)+" 2 "+
                    context.getString(R.string.weeks)
            TripStatus.IN_LESS_THAN_ONE_MONTH -> context.getString(R.string.in_less_than)+" 1 "+
                    context.getString(R.string.month)
            TripStatus.IN_MORE_THAN_ONE_MONTH -> context.getString(R.string.in_more_than)+" 1 "+
                    context.getString(R.string.month)
            TripStatus.IN_MORE_THAN_SIX_MONTHS -> context.getString(R.string.in_more_than)+" 6 "+
                    context.getString(R.string.months)
            else -> context.getString(R.string._unknown)
        }
    }

    /**
     * Only FINISH, IN_PROGRESS and the three buckets up to one week use colorPrimary. The later
     * buckets, UNKNOWN, NOT_READY and a null status use colorFourth.
     */
    fun getTripStatusTextColor(context: Context): Int {
        return when (this.status) {
            TripStatus.FINISH,TripStatus.IN_PROGRESS, TripStatus.IN_LESS_THAN_ONE_DAY
                ,TripStatus.IN_LESS_THAN_THREE_DAYS
                ,TripStatus.IN_LESS_THAN_ONE_WEEK
                -> context.resources.getColor(R.color.colorPrimary)
            else -> context.resources.getColor(R.color.colorFourth)
        }
    }

    /**
     * Counts the listed contributors plus one. A null or empty list gives 1 and the singular word.
     * Two entries give "3 " followed by the plural word.
     */
    fun getNumberOfContributorsStr(context: Context): String {
        return if ((contributors?.size?:0) + 1 >= 2){
            "${(contributors?.size?:0) + 1} "+context.getString(R.string.contributors)
        } else {
            "1 "+context.getString(R.string.contributor)
        }
    }

    fun getDaysAndHoursDifferenceBetweenStartAndEndDate(context: Context): String? {
        if (startDate != null && endDate != null) {
            // Converts the millisecond gap to seconds. Dates 90,000,000 ms apart pass 90000. An
            // end before the start passes a negative value.
            return TimeConverter.getDaysHours(context, (((endDate?.time ?: 0) -(startDate?.time ?: 0))/1000))
        }
        return null
    }

    fun getNumberOfStepsStr(context: Context): String {
        return when {
            // Elvis binds tighter than <=, so this reads (steps ?: 0) <= 1. A null, 0 or 1 uses
            // the singular word, so null prints "0 " and the step text.
            steps ?: 0 <= 1 -> (steps ?: 0).toString() + " " + context.getString(R.string.step)
            else -> (steps ?: 0).toString() + " " + context.getString(R.string.steps)
        }
    }

    /**
     * Includes owner, which comes from Base rather than the constructor.
     */
    override fun toString(): String {
        return "Trip(name=$name, description=$description, owner=$owner, startDate=$startDate, endDate=$endDate, startLocation=$startLocation, endLocation=$endLocation, contributors=$contributors, steps=$steps, status=$status)"
    }


}
