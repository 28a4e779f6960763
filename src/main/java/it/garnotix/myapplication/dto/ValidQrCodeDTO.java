package it.garnotix.myapplication.dto;

/**
 * A QR code the app knows how to handle: RechargeQrCodeDTO or ActivatePolicyMaskDTO.
 */
public class ValidQrCodeDTO {
}
