package androidx.base;

/** The type of GridFragment's pageLoader field, which nothing sets or reads. */
public class g10 {
}
