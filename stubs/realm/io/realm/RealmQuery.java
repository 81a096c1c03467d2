// Stand-in for Realm's io.realm.RealmQuery (stubs/realm, see README): conditions on fields by
// name, joined by AND; or() starts an alternative, so a.or().b matches either;
// beginGroup()..endGroup() makes the conditions between them one condition, as brackets do.
package io.realm;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

public class RealmQuery<E> {

    final Class<E> clazz;
    /** the innermost open group: its alternatives, each a list of conditions joined by AND */
    private List<List<Predicate<E>>> alternatives = group();
    /** the groups around it */
    private final Deque<List<List<Predicate<E>>>> outer = new ArrayDeque<>();

    RealmQuery(Class<E> clazz) {
        this.clazz = clazz;
    }

    private static <E> List<List<Predicate<E>>> group() {
        List<List<Predicate<E>>> group = new ArrayList<>();
        group.add(new ArrayList<>());
        return group;
    }

    private static <E> boolean matches(List<List<Predicate<E>>> group, E row) {
        return group.stream().anyMatch(conditions -> conditions.stream().allMatch(c -> c.test(row)));
    }

    private RealmQuery<E> add(Predicate<E> condition) {
        alternatives.get(alternatives.size() - 1).add(condition);
        return this;
    }

    private RealmQuery<E> add(String field, Predicate<Object> test) {
        return add(row -> test.test(Realm.get(row, field)));
    }

    public RealmQuery<E> beginGroup() {
        outer.push(alternatives);
        alternatives = group();
        return this;
    }

    public RealmQuery<E> endGroup() {
        List<List<Predicate<E>>> group = alternatives;
        alternatives = outer.pop();
        return add(row -> matches(group, row));
    }

    public RealmQuery<E> equalTo(String field, String value) {
        return add(field, v -> Realm.equal(v, value));
    }

    public RealmQuery<E> equalTo(String field, Long value) {
        return add(field, v -> Realm.equal(v, value));
    }

    public RealmQuery<E> equalTo(String field, Boolean value) {
        return add(field, v -> Realm.equal(v, value));
    }

    public RealmQuery<E> notEqualTo(String field, String value) {
        return add(field, v -> !Realm.equal(v, value));
    }

    public RealmQuery<E> in(String field, String[] values) {
        return add(field, v -> Arrays.asList(values).contains(v));
    }

    public RealmQuery<E> contains(String field, String value) {
        return contains(field, value, Case.SENSITIVE);
    }

    public RealmQuery<E> contains(String field, String value, Case casing) {
        return add(field, v -> v != null && (casing == Case.INSENSITIVE
                ? v.toString().toLowerCase(Locale.ROOT).contains(value.toLowerCase(Locale.ROOT))
                : v.toString().contains(value)));
    }

    public RealmQuery<E> isNotNull(String field) {
        return add(field, v -> v != null);
    }

    public RealmQuery<E> isNotEmpty(String field) {
        return add(field, v -> v != null && !v.toString().isEmpty());
    }

    public RealmQuery<E> lessThan(String field, long value) {
        return add(field, v -> v != null && ((Number) v).longValue() < value);
    }

    public RealmQuery<E> greaterThanOrEqualTo(String field, long value) {
        return add(field, v -> v != null && ((Number) v).longValue() >= value);
    }

    public RealmQuery<E> lessThanOrEqualTo(String field, long value) {
        return add(field, v -> v != null && ((Number) v).longValue() <= value);
    }

    public RealmQuery<E> or() {
        alternatives.add(new ArrayList<>());
        return this;
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(this, null, Sort.ASCENDING);
    }

    /**
     * Runs the query at once on the calling thread and returns the same results as findAll, unlike
     * Realm, which runs it in the background and hands back results that are not loaded yet.
     */
    public RealmResults<E> findAllAsync() {
        return findAll();
    }

    public E findFirst() {
        List<E> rows = evaluate(null, Sort.ASCENDING);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public long count() {
        return evaluate(null, Sort.ASCENDING).size();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    List<E> evaluate(String sortField, Sort order) {
        List<E> result = new ArrayList<>();
        for (E row : Realm.rows(clazz))
            if (matches(alternatives, row)) result.add(row);
        if (sortField != null) {
            Comparator<E> byField = Comparator.comparing(row -> (Comparable) Realm.get(row, sortField),
                    Comparator.nullsFirst(Comparator.naturalOrder()));
            result.sort(order == Sort.DESCENDING ? byField.reversed() : byField);
        }
        return result;
    }
}
