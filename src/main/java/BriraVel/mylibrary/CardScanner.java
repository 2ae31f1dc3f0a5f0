package BriraVel.mylibrary;

/**
 * Receiver of the card data that a CardReader reads from the printer.
 */
public interface CardScanner {
}
