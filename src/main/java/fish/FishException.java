package fish;

/**
 *
 * Exception levée par les traitement d'image (binarization stat, calcul distance...)
 */
public class FishException extends Exception {
}
