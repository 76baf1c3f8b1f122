package com.quaretec.util;

import java.io.Serializable;

/**
 * A Pair is a tuple that stores just two objects.  The elements are called 
 * the head and tail of the tuple.  The objects can be any types, including
 * null.
 */
@SuppressWarnings("unchecked")
public class Pair
    implements Serializable
{
    /**
     * The fields are final, but the objects they refer to are not copied. A pair serializes only
     * if both of them do.
     */
    public final Object  head;
    public final Object  tail;

    // -----------------------------------------------------------------------
    public Pair(Object head,
                Object tail)
    {
        this.head = head;
        this.tail = tail;
    }

    // -----------------------------------------------------------------------
    /**
     * Return the head object of this pair.
     */
    public Object car()
    {
        // car and cdr return exactly the public head and tail fields.
        return head;
    }

    // -----------------------------------------------------------------------
    /**
     * Return the tail object of this pair.
     */
    public Object cdr()
    {
        return tail;
    }

    // -----------------------------------------------------------------------
    /**
     * Compute the hash code for a Pair as the hash code of the head XOR'd
     * with the hash code of the tail.
     */
    public int hashCode()
    {
        // XOR makes the hash symmetric, so (a, b) and (b, a) hash alike, and a pair with equal
        // head and tail hashes to 0. A null counts as 0, and equal pairs always hash equal.
        return  (   (head == null ? 0 : head.hashCode())
                    ^ (tail == null ? 0 : tail.hashCode()));
    }

    // -----------------------------------------------------------------------
    /**
     * Two Pairs are equal if both the head and the tail are equal.  Note that
     * since any of these (head and tail) can be null, we have to be careful
     * not to call equals() on an object that could be null.
     */
    public boolean equals(Object o)
    {
        // If o is null, or not a Pair object, we can't be equal.

        if(o == null  ||  ! (o instanceof Pair)) return false;

        // Perform the equals test.

        Pair p = (Pair)o;

        // The identity test covers two nulls, and the null guard keeps equals from being called on
        // a null field.
        boolean equalHeads = head == p.head || (head != null && head.equals(p.head));
        boolean equalTails = tail == p.tail || (tail != null && tail.equals(p.tail));

        return equalHeads && equalTails;
    }

    // -----------------------------------------------------------------------
    public String toString()
    {
        return new StringBuffer().append("PAIR: Head = ").append(head)
               .append(", Tail = ").append(tail).toString();
    }
}
