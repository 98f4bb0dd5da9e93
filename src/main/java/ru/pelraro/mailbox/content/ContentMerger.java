/*
 * Merges a freshly fetched, ordered list of items into stored content through a
 * ContentMergerDelegate that owns the storage and the ordering. merge looks near each end of the
 * input for an item the store already has, loads the stored range between the two, and walks both
 * lists by position. New items are inserted or appended, items with matching ids are reported as
 * changed or unchanged, and stored items sorting before an incoming one are deleted. For a
 * non-empty input, onMergeStarted and onMergeCompleted bracket the work, and the tails outside the
 * input are trimmed when asked.
 */
package ru.pelraro.mailbox.content;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.V, tag = "ContentMerger")
public class ContentMerger<T extends Identifier<?>>
{
    private final static Log LOG = Log.forClass(ContentMerger.class);

    /**
     * Only ever set to false, in the constructor.
     */
    private final boolean mMerged;
    private final boolean mDeleteTopTail;
    private final boolean mDeleteBottomTail;
    private final ContentMergerDelegate<T> mMergerDelegate;

    public ContentMerger(boolean deleteTopTail, boolean deleteBottomTail, ContentMergerDelegate<T> mergerDelegate)
    {
        mMerged = false;
        mDeleteTopTail = deleteTopTail;
        mDeleteBottomTail = deleteBottomTail;
        mMergerDelegate = mergerDelegate;
    }

    public boolean isMerged()
    {
        return mMerged;
    }

    public ContentMergerDelegate<T> getMergerDelegate()
    {
        return mMergerDelegate;
    }

    private List<T> removeTopTail(List<T> in, T to)
    {
        return removeUntilEq(in, to, 0);
    }

    /**
     * Removes from firsetIndex onward until an element equal to to is met; with to null no element
     * matches, so the whole tail from firsetIndex goes.
     */
    private List<T> removeUntilEq(List<T> in, T to, int firsetIndex)
    {
        final List<T> deleted = new ArrayList<T>();
        while (in.size() > firsetIndex && !in.get(firsetIndex).equals(to))
        {
            deleted.add(in.remove(firsetIndex));
        }
        return deleted;
    }

    private List<T> removeBottomTail(List<T> in, int from)
    {
        return removeUntilEq(in, null, from);
    }

    /**
     * Always removes the element at startIndex, so startIndex must be in range, then keeps
     * removing while the next one sorts before exampleMail. With an ascending comparator, old [5,
     * 3, 8], exampleMail 7 and start 0: 5 and 3 are removed, 8 stops the loop, and [5, 3] is
     * returned.
     */
    private List<T> removeEarlyMails(List<T> in, T exampleMail, int startIndex)
    {
        final List<T> deleted = new ArrayList<T>();

        do
        {
            deleted.add(in.remove(startIndex));
        } while (in.size() > startIndex && isBeforeEdge(in.get(startIndex), exampleMail));
        return deleted;
    }

    protected boolean isAfter(T mail, T oldMail)
    {
        return mMergerDelegate.getComparator().compare(mail, oldMail) > 0;
    }

    private boolean isBeforeEdge(T mail, T edge)
    {
        return mMergerDelegate.getComparator().compare(mail, edge) < 0;
    }

    /**
     * Если пришел пустой список,
     * нужно быть уверенным, что за ним больше нет писем.
     * Это хорошо подходит для ответов если достали все письма.
     */
    public boolean merge(List<T> input)
    {

        // Without this early return, findLocalEdge would compute end = -1 and doMerge would
        // handle no elements.
        if (input.size() == 0)
        {
            // на всякий случай, вдруг что-то осталось
            if (mDeleteTopTail)
            {
                mMergerDelegate.removeTop(null);
            }
            if (mDeleteBottomTail)
            {
                mMergerDelegate.removeBottom(null);
            }
            // This path returns without calling onMergeStarted or onMergeCompleted.
            return true;
        }

        try
        {
            mMergerDelegate.onMergeStarted();
            // Only up to six items from each end are checked, so if none of them is stored the
            // range stays empty and every input item is treated as new.
            final T top = findLocalEdge(input, true);
            final T bottom = findLocalEdge(input, false);

            List<T> old;
            // Both edges are needed to bound the stored range; if either is missing, old starts
            // empty.
            if (top != null && bottom != null)
            {
                // нельзя загрузить из базы все. важно как-то оборвать выборку на случай если ты консистентность потеряна
                old = mMergerDelegate.getCorrespondingRange(top, bottom);
            }
            else
            {
                old = new ArrayList<T>();
            }

            outCollections(input, old);

            // A known edge alone makes the result true, even when doMerge reports nothing merged.
            return doMerge(input, old) || top != null || bottom != null;

        }
        finally
        {
            // Runs even when a delegate callback throws, such as DbMergerDelegate's
            // IllegalStateException on a failed write.
            mMergerDelegate.onMergeCompleted();
        }
    }


    // пытаемся найти в локальной базе верхнюю или нижнюю границу
    private T findLocalEdge(List<T> in, boolean fromTop)
    {
        final int start = 0;
        // Example: 3 items give end 2 and all three are checked; 10 items give end 5, checking
        // indices 0..5 from the top or 9..4 from the bottom.
        final int end = Math.min(in.size() - 1, 5);

        for (int i = start; i <= end; i++)
        {
            final T o = in.get((fromTop ? i : in.size() - i - 1));
            if (mMergerDelegate.hasElement(o))
            {
                return o;
            }
        }
        return null;
    }


    private static final <T> void outCollections(List<T> in, List<T> old)
    {
        int i = 0;
        while (i < Math.max(in.size(), old.size()))
        {
            if (in.size() > i)
            {
                in.get(i);
            }
            if (old.size() > i)
            {
                old.get(i);
            }
            i++;
        }

    }

    private boolean doMerge(List<T> in, List<T> old)
    {
        boolean ret = true;
        // 1. удаляем хвост сверху
        if (mDeleteTopTail)
        {
            // in is never empty here because merge returns early on empty input, so the top edge
            // passed is in.get(0).
            mMergerDelegate.removeTop(in.size() > 0 ? in.get(0) : null);
        }

        boolean merged = false;

        // 2. постепенно идем по спискам, дополняем/заменяем
        for (int i = 0; i < in.size(); i++)
        {
            final T mail = in.get(i);
            if (old.size() > i)
            { // можно что-то сравнить
                final T oldMail = old.get(i);
                if (!mail.getId().equals(oldMail.getId()))
                { // что-то пришло новое
                    // Example with an ascending comparator: in[i] is 4 and old[i] is 6; 4 does not
                    // sort after 6, so 4 is inserted at i and 6 moves to i+1, where the next input
                    // item meets it.
                    if (!isAfter(mail, oldMail))
                    { // до этого точно ничего не было, уверены
                        addElement(old, i, mail);
                    }
                    else
                    { // удаляем все до точки разрыва
                        // Stored items from i on that sort before mail are deleted; i-- makes the
                        // loop retry the same input item against whatever now sits at i, which may
                        // then match by id or lead to an insert.
                        final List<T> deleted = removeEarlyMails(old, mail, i);
                        mMergerDelegate.onElementsDeleted(deleted, i);
                        i--;
                        merged = true;
                    }
                }
                else
                { // id совпадают, если письма не равны - обновляем
                    if (!mail.equals(oldMail))
                    { // что-то изменилось
                        mMergerDelegate.onElementChanged(mail, oldMail, i);
                        merged = true;
                    }
                    else
                    {
                        // An unchanged item also sets merged, so any id match makes doMerge return
                        // true.
                        mMergerDelegate.onElementNotChanged(mail, i);
                        merged = true;
                    }
                }
            }
            else
            { // просто дополняем список, это точно окажется внизу
                // i is at least old.size() here, so the item is appended at the end.
                addElement(old, Math.min(i, old.size()), mail);
            }
        }

        // 3. удаляем хвост снизу
        if (mDeleteBottomTail)
        {
            mMergerDelegate.removeBottom(in.size() > 0 ? in.get(in.size() - 1) : null);
        }

        // если ничего нового не добавилось можно считать что изменений нет
        if (!merged)
        {
            // With nothing merged, the result is true only if the store holds exactly as many
            // items as the input: 20 stored and 20 given yields true, while 25 stored yields
            // false.
            final long count = mMergerDelegate.getWholeDatasetSize();
            ret = count - in.size() == 0;
        }

        return ret;
    }

    private void addElement(List<T> list, int index, T element)
    {
        // Keeps the in-memory list aligned with the store, so later positions are compared against
        // the right items.
        list.add(index, element);
        mMergerDelegate.onElementAdded(element, index);
    }

    /**
     * Store operations are abstract, while the event hooks default to no-ops for subclasses to
     * override.
     */
    public static abstract class ContentMergerDelegate<T extends Identifier<?>>
    {
        private final Comparator<T> mComparator;

        public ContentMergerDelegate()
        {
            mComparator = new Comparator<T>()
            {
                @Override
                public int compare(T l, T r)
                {
                    // Casts the left item to Comparable, so items that do not implement it throw
                    // ClassCastException on the first comparison.
                    return ((Comparable) l).compareTo(r);
                }
            };
        }

        public ContentMergerDelegate(Comparator<T> comparator)
        {
            mComparator = comparator;
        }

        public abstract int removeBottom(T from);

        public abstract List<T> getCorrespondingRange(T top, T bottom);

        public abstract int removeTop(T to);

        /**
         * Удаляем писем, которое должны были придти
         *
         * @param deleted - удаленные объекты
         */
        public void onElementsDeleted(List<T> deleted, int position)
        {

        }

        public abstract long getWholeDatasetSize();

        /**
         * ContentMerger uses this only to pick the top and bottom edges of the stored range.
         */
        public abstract boolean hasElement(T element);

        public void onElementChanged(T mail, T oldMail, int position)
        {

        }

        public void onElementAdded(T element, int position)
        {
        }

        public void onElementNotChanged(T mail, int position)
        {

        }


        public Comparator<T> getComparator()
        {
            return mComparator;
        }

        public void onMergeStarted()
        {

        }

        public void onMergeCompleted()
        {

        }
    }
}
