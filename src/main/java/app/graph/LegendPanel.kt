/*
 * Fills a four-row legend table and a caption label for the selected category, using the newest
 * record in a RecordRingBuffer. setCategory stores the category and redraws at once. refresh
 * writes one row per series of that category, then blanks the rows past the series count.
 */
package app.graph

import android.app.Activity
import android.widget.TableLayout
import android.widget.TextView
import app.ringbuffer.RecordRingBuffer
import jp.co.dorsazo.KEW3127.R
import app.model.Categories

public class LegendPanel(parent_: Activity, repo_: RecordRingBuffer){

	private val activity: Activity = parent_
	private var category: Categories? = null
	private val repository: RecordRingBuffer = repo_

	private val rows: Array<Row?> = arrayOf(
		Row(parent_, R.id.lblCH1, R.id.valCH1, R.id.untCH1),
		Row(parent_, R.id.lblCH2, R.id.valCH2, R.id.untCH2),
		Row(parent_, R.id.lblCH3, R.id.valCH3, R.id.untCH3),
		Row(parent_, R.id.lblCH4, R.id.valCH4, R.id.untCH4)
	)

	private val table: TableLayout = parent_.findViewById(R.id.tableLayout1)

	public fun setCategory(newCategory: Categories?){
		category = newCategory
		refresh()
	}

	private class Row(parent_: Activity, labelId: Int, valueId: Int, unitId: Int){
		private val activity: Activity = parent_
		private val labelView: TextView = parent_.findViewById(labelId)
		private val valueView: TextView = parent_.findViewById(valueId)
		private val unitView: TextView = parent_.findViewById(unitId)

		public fun setTexts(label: String, value: String, unit: String){
			labelView.text= label
			valueView.text= value
			unitView.text= unit
		}
	}

	public fun refresh(){
		var i: Int = 0

		// i is shared with the closing loop, so that loop blanks only the rows after the last
		// series; with no category, every row is blanked. The series count must not exceed four,
		// the size of rows.
		category?.let{ cat ->
			val captionView: TextView= activity.findViewById(R.id.l_graphcaption)
			captionView.text= cat.getCaption()

			var caption: String
			var unit: String

			val n= repository.size()
			if(n > 0){
				i= 0
				while(i < cat.getSeriesCount()){
					val vStr= repository.get(n - 1)!!.getItem(cat.getSeries(i).getValue()) as String?
					try{
						// A missing value, a value starting with ---- or OL, and a number that
						// fails to parse all show ----.
						if(vStr != null && !vStr.startsWith("----")){
							if(!vStr.startsWith("OL")){
								val vf = ValueFormatter(vStr)
								val vfAry: Array<String>

								if(vf.isPositive())
									vfAry = ValueFormatter.upperPrefixes
								else
									vfAry = ValueFormatter.lowerPrefixes

								var sign: String = " "
								var value= vf.getValue()
								if(value < 0){
									sign= "-"
								}
								value= Math.abs(value)

								// scale the value into the range of a unit prefix
								var j= 0
								// Each pass moves one prefix along the table: 12345.6 is divided
								// once to 12.3456 with j = 1, and on the other table 0.0025 is
								// multiplied once to 2.5. A zero never exceeds 1, so j runs up to
								// the table size.
								if(vf.isPositive()){
									while(j < vfAry.size){
										if(value < 1000) break
										value /= 1000.0
										j++
									}
								} else {
									while(j < vfAry.size){
										if(value > 1) break
										value *= 1000.0
										j++
									}
								}
								// Rounds to three decimals and keeps five characters: 12.3456
								// becomes 12.346 and shows as 12.34. Short strings are padded with
								// zeros first, so 1.5 shows as 1.500.
								val value2= (Math.round(value * 1000.0) / 1000.0)
								var s= value2.toString()
								if(s.length <=4) s= s + "0000000000"
								caption= sign + s.substring(0, 5)
								// Clamps j when the loop ran past the last prefix.
								j= if(j < vfAry.size) j else j - 1
								unit= vfAry[j]
							} else {
								caption= "----"
								unit= ""
							}
						} else {
							caption= "----"
							unit= ""
						}
					} catch (ex: NumberFormatException){
						caption="----"
						unit= ""
					}
					rows[i]!!.setTexts(cat.getSeries(i).getName() + ":", caption, unit + cat.getUnit())
					i++
				}
			} else {
				i= 0
				while(i < cat.getSeriesCount()){
					rows[i]!!.setTexts(cat.getSeries(i).getName()+":", "----", cat.getUnit())
					i++
				}
			}
		}
		while(i < rows.size){
			rows[i]!!.setTexts(" ", " ", " ")
			i++
		}
	}
}
