/**
 * Iterates z to z*z + (Cr, Ci) from the given point, with the parameter fixed at construction,
 * until the squared modulus reaches maxIZI2 or MaxIt steps. The count starts at 0 and at least one
 * step always runs. It returns maxColor when the limit is reached, otherwise the count modulo
 * maxColor.
 */
class JuliaZ2 extends Formula {
	double Cr, Ci; // Сохраняем выбраное поль Жюлиа
    
	JuliaZ2(double r, double i, int mIt, int mCol, double mIZI2){
		super(mIt,mCol,mIZI2);
		Cr=r; Ci=i;
	}

	int iterate(double re, double im) {
		double Zr = re, Zi = im;
	    double Zr2 = Zr*Zr;
	    double Zi2 = Zi*Zi;
	    int n;
	    for (n=0; ;){
	    	Zi = 2.*Zr*Zi + Ci;
	    	Zr = Zr2 - Zi2 + Cr;
	    	Zr2 = Zr*Zr; Zi2 = Zi*Zi;
	    	n++;
	    	if(Zr2+Zi2 < maxIZI2 && n < MaxIt) continue;
	    	break;      
	    }
	    if(n==MaxIt) return maxColor;
	    return n % maxColor;
	}
}
