/*
 * Searches for a way to cut cart portions into smaller pieces so that the price engine's result
 * for the pieces equals a target price, writes such plans onto rule lines, and rebuilds plans from
 * lines already marked. findSplit and splitSingle only build a SplitPlan of SplitSteps. applySplit
 * then writes those steps into a LineSet, appends new lines to a caller list, and flags lines as
 * added, changed or splitSource. groupByPromo reads those flags back into one plan per group key.
 * countRepeated and reportFailure use the added flag to count and log lines created by splitting.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.logging.Level;

public class DiscountSplitter {
	
	/**
	 * Szuka takiego podziału pozycji koszyka na części, przy którym cena wyliczona
	 * dla rozbitych pozycji jest równa cenie mPrice.
	 */
	public static SplitPlan findSplit(ArrayList<PricedPortion> arPP, Amount mPrice,
			Amount quantity, boolean popularProduct, boolean bIsSharedRule){
		
		// lOperations collects the steps of the returned plan. maxPiece holds the value of the
		// part cut off by the fast path below, and stays zero when that path is not taken.
		ArrayList<SplitStep> lOperations = new ArrayList<SplitStep>();
		Amount maxPiece = AmountFactory.of(0);

		// Fast path for one portion with a positive requested quantity that is below the portion's
		// own quantity: cut exactly that quantity off and price it alone. For example, 5 units at
		// unit price 3 with quantity 2 give a priced part of 2 worth 6, a remainder of 3 sent to a
		// new line, and maxPiece 9.
		if(arPP != null && arPP.size() == 1 && quantity.isPositive())
		{
			if(arPP.get(0).quantity.subtract(quantity).isPositive() &&
					!arPP.get(0).isFixed()){
				
				PricedPortion pp = arPP.get(0).copy();
				Amount full = pp.unitPrice.multiply(quantity);
				
				PricedPortion portionWithCustomQty = new PricedPortion(quantity, pp.unitPrice, full, pp.basePrice, pp.altPrice, pp.lineIndex, pp.groupKey);
				
				Amount qtyRest = pp.quantity.subtract(quantity);
				maxPiece = pp.unitPrice.multiply(qtyRest);
				
				ArrayList<PricedPortion>arPP1 = new ArrayList<PricedPortion>();
				arPP1.add(portionWithCustomQty);
				
				SplitStep sstep = new SplitStep(pp.lineIndex, pp.groupKey, qtyRest, true);
				sstep.setRemainder(true);
				lOperations.add(sstep);
				
				// Here the match must be exact, without the two-decimal rounding used in the loops
				// below. On a miss the remainder step and maxPiece are kept, so the search below
				// starts with them in place.
				Amount w =  PriceCalc.calculatePrice(arPP1, new ArrayList<PricedPortion>(), 
						mPrice, PricingMode.VDPR_STANDARD_WITH_SPLIT_ITEMS, true, bIsSharedRule);
				
	            if (mPrice.compareTo(w) == 0) {
	            	//pierwsza cześć to portionWithCustomQty
	            	return new SplitPlan(pp, quantity, lOperations, popularProduct);
	            }
			}
		}
		
		//rozbicie pozycji i wykonanie operacji przedzielania
		ArrayList<PricedPortion> lProcessedPortions = new ArrayList<PricedPortion>();
		// Portions are tried in turn: those before the current one sit whole in lProcessedPortions
		// and those after it stay whole in arRemainingPP. The first split that prices to mPrice
		// ends the search.
		for(int i=0;i<arPP.size();i++)
		{
			PricedPortion portion = arPP.get(i);
			
			int step = 1;
			PricedPortion slice = portion.copy();
	
			Amount reqQty = slice.quantity;
			// When the first portion is fixed, every portion is passed through whole, nothing is
			// tried, and the method ends with null.
			if (arPP.get(0).isFixed()){
				lProcessedPortions.add(slice);
				continue;
			}
			//dla jedynej pozycji z podaną ilością dzielimy według tej ilości
	        if (arPP.size() == 1 && quantity.isPositive()) {
	        	reqQty = quantity;
	        }
			
	        if(reqQty.compareTo(AmountFactory.ONE) <= 0) {
	            lProcessedPortions.add(slice);
	            continue;
	        }
	     
	        
	        // A view of the portions after the current one, priced unchanged together with each
	        // tried split.
	        List<PricedPortion> arRemainingPP = new ArrayList<PricedPortion>();
			if (i < arPP.size()) {
				arRemainingPP = arPP.subList(i+1, arPP.size());
			}
		
	        
			ArrayList<PricedPortion> lSplittedParts = new ArrayList<PricedPortion>();
			Amount qtyRest = reqQty;
			//porcjowanie wg 0.1, 0.2, 0.3 
			if (!reqQty.setScale(3).isInteger()) {
				while (qtyRest.compareTo(AmountFactory.of((0.1d*step))) > 0) {
					Amount qty = qtyRest.subtract(AmountFactory.of((0.1d*step)));
					Amount amt = slice.unitPrice.multiply(AmountFactory.of((0.1d*step)));
					PricedPortion pp = new PricedPortion(AmountFactory.of(0.1d*step), slice.unitPrice, amt,
							slice.basePrice, slice.altPrice, slice.lineIndex, slice.groupKey);
					lSplittedParts.add(pp);
					
					SplitStep sstep = new SplitStep(slice.lineIndex, slice.groupKey, AmountFactory.of(0.1d*step), true);
					
					Amount amtRest = slice.unitPrice.multiply(qty);

					PricedPortion rest = new PricedPortion(qty, slice.unitPrice, amtRest, slice.basePrice, slice.altPrice,
							slice.lineIndex, slice.groupKey);
					
					ArrayList<PricedPortion> lFull = new ArrayList<PricedPortion>();
					lFull.addAll(lProcessedPortions);
					lFull.addAll(lSplittedParts);
					lFull.add(rest);
					lFull.addAll(arRemainingPP);

					Amount w = PriceCalc.calculatePrice(lFull, new ArrayList<PricedPortion>(), 
							mPrice, PricingMode.VDPR_STANDARD_WITH_SPLIT_ITEMS, true, bIsSharedRule);
					// Besides the price matching mPrice at two decimals, tt (the tried basket's
					// value plus maxPiece) must equal the portion's base price times its quantity
					// at two decimals.
					Amount tt = PriceCalc.totalValue(lFull).add(maxPiece);
					
		            if (mPrice.setScale(2).compareTo(w.setScale(2)) == 0 && 
		            		tt.setScale(2).compareTo(portion.basePrice.multiply(portion.quantity).setScale(2)) == 0) {
		            	// The piece's step is added last and the list reversed, so it comes first
		            	// in the plan, ahead of any fast-path remainder step.
		            	lOperations.add(sstep);
		            	Collections.reverse(lOperations);
		            	
		            	return new SplitPlan(slice, qty, lOperations, popularProduct);
		            }
		            
					// A miss discards the piece and restores qtyRest to the full quantity, so
					// every try cuts from the same amount.
					lSplittedParts.clear();
					
					//szukamy następnego podziału na części
					qtyRest = qty.add(AmountFactory.of((0.1d * step)));
					if(!(qtyRest.compareTo(AmountFactory.of((0.1d*step))) > 0)) break;
					step++;
				}
			}
			else{
					// Integer quantities are cut one unit at a time and the units accumulate: for
					// 4 the tries are 1 plus a rest of 3, 1+1 plus 2, then 1+1+1 plus 1. Only the
					// price is compared, with no total-value check. opsBefore marks where this
					// portion's unit steps start.
					int opsBefore = lOperations.size();
					while (qtyRest.compareTo(AmountFactory.ONE) > 0) {
					qtyRest = qtyRest.subtract(AmountFactory.ONE);
	
					Amount amt = slice.unitPrice.multiply(AmountFactory.ONE);
					
					PricedPortion pp = new PricedPortion(AmountFactory.ONE, slice.unitPrice, amt,
					slice.basePrice, slice.altPrice, slice.lineIndex, slice.groupKey);
					
					lSplittedParts.add(pp);
					lOperations.add(new SplitStep(slice.lineIndex, slice.groupKey, AmountFactory.ONE, true));
		
					Amount amtRest = slice.unitPrice.multiply(qtyRest);
					PricedPortion rest = new PricedPortion(qtyRest, slice.unitPrice, amtRest, slice.basePrice, slice.altPrice,
							slice.lineIndex, slice.groupKey);
					
					ArrayList<PricedPortion> lFull = new ArrayList<PricedPortion>();
					lFull.addAll(lProcessedPortions);
					lFull.addAll(lSplittedParts);
					lFull.add(rest);
					lFull.addAll(arRemainingPP);
	
					Amount w = PriceCalc.calculatePrice(lFull, new ArrayList<PricedPortion>(), 
							mPrice, PricingMode.VDPR_STANDARD_WITH_SPLIT_ITEMS, true, bIsSharedRule);
					
		            if (mPrice.setScale(2).compareTo(w.setScale(2)) == 0) {
		            	Collections.reverse(lOperations);
		            	return new SplitPlan(slice, qtyRest, lOperations, popularProduct);
		            }
		            
		            if(!(qtyRest.compareTo(AmountFactory.ONE) > 0)) break;
				}
					// Drops only this portion's unit steps, keeping any fast-path step recorded
					// earlier.
					lOperations.subList(opsBefore, lOperations.size()).clear();
		
			}
			// The original portion, not the slice, is kept whole when pricing the following
			// portions.
			lProcessedPortions.add(portion);
		}
		
		return null;
	}
	
	//podzielenie pozycji na części, tutaj nie będą dalej dzielone po 0.1 itp.
	public static SplitPlan splitSingle(PricedPortion portion, Amount remainingQty, boolean bIsSharedRule){
		// Builds a one-step plan, with no price check, that moves quantity minus remainingQty to a
		// new line. With quantity 5 and remainingQty 2, the step carries 3 and the plan keeps 2.
		PricedPortion slice = portion.copy();
		
		Amount pickQty = slice.quantity.subtract(remainingQty);
		ArrayList<SplitStep> lOperations = new ArrayList<SplitStep>();
		
		lOperations.add(new SplitStep(slice.lineIndex, slice.groupKey, pickQty, true));
		
		return new SplitPlan(slice, remainingQty, lOperations, bIsSharedRule);
	}
	
	/**
     * Realizacja planu podziału
     */
    public static SplitStatus applySplit(ArrayList<RuleLine> lines, LineSet ls, SplitPlan splitPlan) {

        // The plan is applied in four passes. Changed lines get their new quantity, zeroed lines
        // are marked as split sources, and existing lines named in splitSteps get their new
        // quantity. Only then are new lines copied, so the copies see the updated sources. Each
        // quantity change recomputes both values at two decimals, e.g. 3 units at base price 2.50
        // give 7.50.
        for (SplitStep item : splitPlan.changedSteps) {
            RuleLine targetLine = ls.getLine(item.lineIndex);

            targetLine.quantity = item.quantity;
            targetLine.baseValue = targetLine.quantity.multiply(targetLine.basePrice).setScale(2);
            targetLine.altValue = targetLine.quantity.multiply(targetLine.altPrice).setScale(2);
            targetLine.changed = true;
        }

        for (SplitStep item : splitPlan.zeroedSteps) {
            ls.getLine(item.lineIndex).splitSource = true;
        }

        for (SplitStep suffix : splitPlan.splitSteps) {
            if (suffix.newLine) {
                continue;
            }
            RuleLine targetLine = ls.getLine(suffix.lineIndex);

            targetLine.quantity = suffix.quantity;
            targetLine.baseValue = targetLine.quantity.multiply(targetLine.basePrice).setScale(2);
            targetLine.altValue = targetLine.quantity.multiply(targetLine.altPrice).setScale(2);
            targetLine.changed = true;
        }

        // idx gives new lines consecutive indices after the LineSet's current count, e.g. with 10
        // lines two copies get 10 and 11. The copies go into lines, not into the LineSet.
        int idx = 0;
        for (SplitStep item : splitPlan.splitSteps) {
            if (!item.newLine) {
                continue;
            }
            RuleLine line = ls.getLine(item.lineIndex).copy();

            line.quantity = item.quantity;
            line.baseValue = line.quantity.multiply(line.basePrice).setScale(2);
            line.altValue = line.quantity.multiply(line.altPrice).setScale(2);
            line.added = true;
            line.index = ls.lineCount() + idx++;
            // Cleared so a new line is never marked as a split source, even when copied from a
            // line marked in the earlier pass.
            line.splitSource = false;

            line.remainder = item.isRemainder();
            lines.add(line);
        }

        return new SplitStatus(SplitOutcome.PRZELICZ_JESZCZE_RAZ);
    }

    /**
     * Rebuilds one SplitPlan per group key string from lines flagged by applySplit; lines with
     * none of the three flags are ignored.
     */
    public static HashMap<String, SplitPlan> groupByPromo(ArrayList<RuleLine> lRuleLines){
        HashMap<String, SplitPlan> hmSplitPlan = new HashMap<String, SplitPlan>();
        // Ensures each key gets at most one zeroed step, even when several of its lines are split
        // sources.
        HashSet<String> hsNulledSplittedIDs = new HashSet<String>();

    	for(RuleLine rl : lRuleLines){
    		if(!rl.added && !rl.changed && !rl.splitSource){
    			continue;
    		}

    		SplitPlan partialSplitPlan = hmSplitPlan.get(rl.groupKey.toString());
    		if(partialSplitPlan == null){
    			partialSplitPlan = new SplitPlan();
    		}
    		// Each line is classified once, checking splitSource first, then added, then changed.
    		// A split-source line gives a non-new split step with its current quantity and
    		// remainder flag; an added line gives a new-line step.
    		if(rl.splitSource){
    			//pozycja źródłowa podziału jest zerowana tylko raz dla danego klucza
                if (!hsNulledSplittedIDs.contains(rl.groupKey.toString())) {
                    partialSplitPlan.zeroedSteps.add(
                            new SplitStep(rl.index, rl.groupKey, AmountFactory.ZERO, false));
                    hsNulledSplittedIDs.add(rl.groupKey.toString());
                }
                SplitStep splitStep = new SplitStep(rl.index, rl.groupKey, rl.quantity, false);
                splitStep.setRemainder(rl.remainder);
                partialSplitPlan.splitSteps.add(splitStep);
            } else if (rl.added) {
                SplitStep splitStep = new SplitStep(rl.index, rl.groupKey, rl.quantity, true);
                splitStep.setRemainder(rl.remainder);
                partialSplitPlan.splitSteps.add(splitStep);
            }
            else if (rl.changed) {
                partialSplitPlan.changedSteps.add(new SplitStep(rl.index, rl.groupKey, rl.quantity, false));
            }                    
            hmSplitPlan.put(rl.groupKey.toString(), partialSplitPlan);
    	}
    	
    	return hmSplitPlan;
    }

    public static int countRepeated(ArrayList<RuleLine> lines) {
        int result = 0;
        for (RuleLine line : lines) {
            if (line.added) {
                result++;
            }
        }
        return result;
    }

    /**
     * Warns always for NIE_UDALO_ROZBIC_SIE_POZYCJI. For any other outcome it warns only when more
     * than 30 lines in previewResult were added by splitting; otherwise nothing is logged.
     */
    public static void reportFailure(Logger lgr, Rule rule, SplitOutcome result,
                                     ArrayList<RuleLine> previewResult) {
        String id = rule.getRuleId();
        String ruleTypeName = RuleBase.typeName(rule.getType()).toLowerCase();
        String msg = ruleTypeName + " [ruleId =" + id + "] ";
        if (result == SplitOutcome.NIE_UDALO_ROZBIC_SIE_POZYCJI) {
            lgr.log(Level.WARNING, "Nie udało rozbić się rabatu w regule: " + msg);
        }
        else {
            int repeatedProductsCount = countRepeated(previewResult);
            if (repeatedProductsCount > 30) {
                String errorMsg = ". Ilość pozycji wprowadzonych z rozbicia "
                        + repeatedProductsCount + " przekracza dopuszczalną ilość: 30";
                lgr.log(Level.WARNING, "Nie udało rozbić się rabatu w regule: " + msg + errorMsg);
            }
        }
    }
}
