package com.valrinia.abaudit.util;

import com.valrinia.abaudit.persistence.DataIO;

import java.util.ArrayList;
import java.util.List;

/**
 * implement query builder for all over DB searching
 *
 */
public class QueryBuilder {

    private final List<String> mQueryParts;

    {
        mQueryParts = new ArrayList<>();
    }

    /**
     * if the value is set, it will be added to the {@link #build() } list.<br>
     *
     * @param value is beginning of the day
     */
    public void from(long value) {
        // 0 or less means no lower bound.
        if (value > 0) {
            mQueryParts.add("cout_date >= " + value);
        }
    }

    /**
     * if the value is set, it will be added to the {@link #build() } list.<br>
     *
     * @param value is the end of the day
     */
    public void to(long value) {
        // Long.MAX_VALUE means no upper bound.
        if (value < Long.MAX_VALUE) {
            mQueryParts.add("cout_date <= " + value);

        }
    }

    /**
     * if the value is set, it will be added to the {@link #build() } list.<br>
     *
     * @param value to match like in manager, cashier, or register.
     */
    public void search(String value) {
        // An empty value adds no condition. Otherwise a row matches if any of the three columns
        // contains the value.
        if (value.length() > 0) {
            // escape quotes so the value stays inside the SQL literal
            final String escaped = value.replace("'", "''");
            mQueryParts.add("(manager like '%" + escaped + "%' OR cashier like '%" + escaped + "%' OR register like '%" + escaped + "%')");
        }
    }

    /**
     * build the final query.
     *
     * @return null not parameters,query otherwise.
     */
    public String build() {
        // Returns null when no condition was added. Conditions are joined with AND in call order,
        // sorted newest first, and capped at 1000 rows.
        if (mQueryParts.isEmpty()) {
            return null;
        } else {
            StringBuilder sb = new StringBuilder("SELECT * FROM couts WHERE ");
            sb.append(mQueryParts.get(0));
            for (int i = 1; i < mQueryParts.size(); i++) {
                sb.append(" AND ").append(mQueryParts.get(i));
            }
            sb.append(" ORDER BY cout_date DESC LIMIT ").append(DataIO.QUERY_LIMIT).append(";");
            return sb.toString();
        }
    }
}
