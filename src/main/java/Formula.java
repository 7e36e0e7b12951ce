/**
 * Holds the iteration limit, palette size and squared escape radius that each subclass's iterate
 * uses to turn a point into a colour index.
 */
abstract class Formula {
    int MaxIt;
    int maxColor;
    double maxIZI2;

    Formula(int mIt, int mCol, double mIZI2){
	MaxIt = mIt; maxColor = mCol; maxIZI2 = mIZI2;
    }
    
    abstract int iterate(double Xo, double Yo);
}
