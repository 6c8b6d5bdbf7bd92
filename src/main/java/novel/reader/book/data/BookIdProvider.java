package novel.reader.book.data;

/**
 * A screen (the reader) that knows which book it shows; launchers and views ask their context
 * for it.
 */
public interface BookIdProvider {
    long getBookId();
}
