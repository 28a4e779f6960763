package it.garnotix.myapplication.dto;

/**
 * Totals of the current month, in minor currency units.
 */
public class GetMonthlySummaryTaskResponseDTO {

    /**
     * Both totals are boxed Longs: null when absent, and unboxing them without a check throws
     * NullPointerException.
     */
    private Long expenses;

    private Long recharges;

    public Long getExpenses() {
        return expenses;
    }

    public Long getRecharges() {
        return recharges;
    }
}
