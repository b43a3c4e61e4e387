package com.brividex;

// Ramka komendy UPD: ID, licznik (CNT) i dane (PAY)

final class UpdateMessage {
	Integer id;
	Integer count;
	String payload;

	@Override
	public final String toString() {
		// Fields have no separators: id 3, count 7 and payload "-" give ID=3CNT=7PAY=-.
		return "ID=" + id.toString() + "CNT=" + count.toString() + "PAY=" + payload;
	}
    
}
