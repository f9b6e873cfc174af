package ru.cymeno.englishkamera

// Orders the selected marker last so it is drawn on top
internal class MarkerSortComparator(private val selected: Int) : Comparator<Pair<Number, *>> {
        /**
         * Since false sorts before true, all unselected markers compare equal and only the
         * selected one goes last.
         */
        override fun compare(o1: Pair<Number, *>, o2: Pair<Number, *>): Int = compareValues(o1.first.toInt() == selected, o2.first.toInt() == selected)
    }
