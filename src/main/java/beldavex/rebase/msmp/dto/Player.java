package beldavex.rebase.msmp.dto;

import java.util.UUID;

/** A connected player as the management protocol reports it; ping and address are not part of the protocol. */
public class Player {
    public UUID uuid;
    public String name;
    public boolean isOperator;
    public int ping;
    public String address;
}
