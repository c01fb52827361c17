/*
 * Direction helpers: FirstStrongEstimator reports the direction of the first strongly directional
 * character. ConstantHeuristic gives a fixed isRtl answer and holds the shared estimator instance.
 * LTR and RTL are its two prebuilt values.
 */
package text;

public final class TextDirectionUtil
{
	public static final ConstantHeuristic LTR = new ConstantHeuristic(false);
	public static final ConstantHeuristic RTL = new ConstantHeuristic(true);
	
	public interface DirectionHeuristic
	{
		public int detect(CharSequence charSeq, int length);
	}
	
	public static abstract class HeuristicBase
	{
		public final DirectionHeuristic heuristic;
		public HeuristicBase(final FirstStrongEstimator heuristic)
		{
			this.heuristic = heuristic;
		}
		
		public abstract boolean isRtl();
	}
	
	public static final class ConstantHeuristic extends HeuristicBase
	{
		public final boolean rtl;
		
		public ConstantHeuristic(final boolean isRTL)
		{
			super(FirstStrongEstimator.INSTANCE);
			rtl = isRTL;
		}
		
		@Override
		public final boolean isRtl()
		{
			return rtl;
		}
	}
	
	public static final class FirstStrongEstimator implements DirectionHeuristic
	{
		public static final FirstStrongEstimator INSTANCE = new FirstStrongEstimator();
			
		@Override
		public final int detect(final CharSequence charSeq, final int length)
		{
			// 2 means no strong character found yet, and the loop stops once result changes.
			// Example: for "12 ab" with length 5, digits and the space stay at 2, and 'a' at index
			// 3 sets 1.
			int result = 2;
				
			for (int i = 0; i < length && result == 2; i++)
			{
				final char charAt = charSeq.charAt(i);
				// Directionality classes not listed, such as digits, spaces and punctuation, leave
				// result unchanged.
				switch (Character.getDirectionality(charAt))
				{
					case Character.DIRECTIONALITY_LEFT_TO_RIGHT:
					case Character.DIRECTIONALITY_LEFT_TO_RIGHT_EMBEDDING:
					case Character.DIRECTIONALITY_LEFT_TO_RIGHT_OVERRIDE:
						result = 1; //ltr
						break;
						
					case Character.DIRECTIONALITY_RIGHT_TO_LEFT:
					case Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC:
					case Character.DIRECTIONALITY_RIGHT_TO_LEFT_EMBEDDING:
					case Character.DIRECTIONALITY_RIGHT_TO_LEFT_OVERRIDE: //rtl
						result = 0;
						break;
				}
			}
				
			return result;
		}
	}
}
