package com.meltetro.common.example;

import static com.ninja_squad.dbsetup.Operations.sequenceOf;
import static com.ninja_squad.dbsetup.Operations.sql;

import com.ninja_squad.dbsetup.bind.Binder;
import com.ninja_squad.dbsetup.operation.Insert;
import com.ninja_squad.dbsetup.operation.Operation;

import java.sql.Types;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.Parameter;
import org.hibernate.annotations.Type;

/**
 * A caller's entity: each array and JSON column is mapped with the library's user types.
 */
@Entity
@Table(name = "item")
public class Item {
    public static final Operation CREATE_TABLE = sequenceOf(
            sql("DROP TABLE IF EXISTS item"),
            sql("CREATE TABLE item (id bigint PRIMARY KEY, numbers integer[], counts bigint[], "
                    + "flags boolean[], tags text[], attributes jsonb)"));

    /**
     * Binds a value as text of no declared type, which PostgreSQL reads as the column's own type,
     * e.g. "{1,2}" for an integer[] column.
     */
    public static final Binder AS_COLUMN_TYPE =
            (statement, index, value) -> statement.setObject(index, value, Types.OTHER);

    @Id
    public Long id;

    @Type(type = "com.meltetro.common.hibernate.ArrayType",
            parameters = @Parameter(name = "baseType", value = "integer"))
    public Integer[] numbers;

    @Type(type = "com.meltetro.common.hibernate.ArrayType",
            parameters = { @Parameter(name = "baseType", value = "long"),
                    @Parameter(name = "container", value = "list") })
    public List<Long> counts;

    @Type(type = "com.meltetro.common.hibernate.ArrayType",
            parameters = @Parameter(name = "baseType", value = "boolean"))
    public Boolean[] flags;

    @Type(type = "com.meltetro.common.hibernate.ArrayType")
    public String[] tags;

    @Type(type = "com.meltetro.common.hibernate.MapJsonType")
    public Map<String, Object> attributes;

    /**
     * Rows of the item table, each array and JSON value given as text.
     */
    public static Insert.Builder insert() {
        return Insert.into("item")
                .columns("id", "numbers", "counts", "flags", "tags", "attributes")
                .withBinder(AS_COLUMN_TYPE, "numbers", "counts", "flags", "tags", "attributes");
    }

    @Override
    public String toString() {
        return "Item " + id + ": numbers=" + Arrays.toString(numbers) + ", counts="
                + counts + ", flags=" + Arrays.toString(flags) + ", tags="
                + Arrays.toString(tags) + ", attributes=" + attributes;
    }
}
