/**
 * Iterates z to z*z + c with z starting at c itself, so the count starts at 1 and is at least 2 on
 * return. Reaching MaxIt gives maxColor. Any other count wraps into the palette, e.g. 100 with
 * maxColor 96 gives 4.
 */
class MandlZ2 extends Formula {

	MandlZ2(int mIt, int mCol, double mIZI2){
		super(mIt,mCol,mIZI2);
	}
	
	int iterate(double Cr, double Ci) {
		double Zr = Cr, Zi = Ci;
	    double Zr2 = Zr*Zr;
	    double Zi2 = Zi*Zi;
	    int n;
	    for (n=1; ;){
	    	Zi =  2.*Zr*Zi + Ci;
	    	Zr = Zr2 - Zi2 + Cr;
	    	Zr2 = Zr*Zr;
	    	Zi2 = Zi*Zi;
	    	n++;
	    	if(Zr2+Zi2 < maxIZI2 && n < MaxIt) continue;
	    	break;      
	    }
	    if(n==MaxIt) return maxColor;
	    return n % maxColor;		
	}

}
